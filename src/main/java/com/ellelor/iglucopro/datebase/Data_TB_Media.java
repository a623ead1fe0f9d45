/*
 * Holds one media item as an id, a server URL, a local path and an int Type that defaults to 0;
 * the strings read null until set.
 */
package com.ellelor.iglucopro.datebase;

public class Data_TB_Media {

    private String ID;
    private String Url;
    private String Path;
    private int Type=0;

    public String getID() {
        return ID;
    }

    public String getPath() {
        return Path;
    }

    public int getType() {
        return Type;
    }

    public String getUrl() {
        return Url;
    }

    public void setID(String iD) {
        ID = iD;
    }

    public void setPath(String path) {
        Path = path;
    }

    public void setType(int type) {
        Type = type;
    }

    public void setUrl(String url) {
        Url = url;
    }

}
