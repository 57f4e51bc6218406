/*
 * Holds the description of one stream. Type, tag, codec, bitrate and extra text are fixed when it
 * is built, and a language can be set afterwards. It also carries two flags that start true, and
 * StreamAdapter displays these fields and updates both flags together from a row's checkbox.
 */
package com.garsalor.tc.mp3;

public class StreamInfo {

    private int type = -1;
    private int tag = -1;
    private String codec;
    private String bitrate;
    private String other_infos;
    /**
     * Stays null until setLang is called, and StreamAdapter checks for null before showing it.
     */
    private String lang;
    /**
     * Both flags start true, so every stream counts as selected until its checkbox is cleared.
     */
    private boolean selected = true;
    private boolean enabled = true;

    public StreamInfo(final int type, final String codec, final String bitrate, final String other_infos, final int tag) {
        this.type = type;
        this.codec = codec;
        this.bitrate = bitrate;
        this.other_infos = other_infos;
        this.tag = tag;
    }

    public int getType() {
        return type;
    }
    public int getTag() {
        return tag;
    }

    public String getCodec() {
        return codec;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setLang(final String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return lang;
    }

    public String getOther_infos() {
        return other_infos;
    }

    public void setSelectedState(final boolean selected) { this.selected = selected; }

    public boolean getSelectedState() { return selected; }

    public void setEnabledState(final boolean enabled) { this.enabled = enabled; }

    public boolean getEnabledState() { return enabled; }
}
