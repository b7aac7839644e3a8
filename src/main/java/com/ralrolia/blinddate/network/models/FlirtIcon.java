package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

/**
 * Icon of a flirt message in two formats, each a path on the media host.
 */
public class FlirtIcon implements Serializable {
    private String svg;
    private String png;

    public String getSvg() {
        return svg;
    }

    public String getPng() {
        return png;
    }
}
