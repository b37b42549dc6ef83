package com.dravivio.gujaratistatus.utilsfile;

/** One text status; type 1 is a text, 2 an ad row. */
public class TextItem {
    private String textMessage;
    private int type;

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
