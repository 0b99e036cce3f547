// Stand-in for the Weex SDK's description of a component that the page creates.
package com.taobao.weex.ui.action;

public class BasicComponentData {

    private final String ref;

    public BasicComponentData(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }
}
