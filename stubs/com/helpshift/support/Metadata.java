// Stand-in for the Helpshift SDK's custom metadata of a conversation (see Support).
package com.helpshift.support;

import java.util.Map;

public class Metadata {
    final Map<String, Object> values;

    public Metadata(Map<String, Object> values) {
        this.values = values;
    }
}
