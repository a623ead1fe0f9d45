/*
 * Holds one user's glucose target bounds as four ints: a max and min for pre and for post. The
 * no-argument constructor leaves the defaults, 80 to 130 for pre and 80 to 180 for post.
 */
package com.ellelor.iglucopro.datebase;

public class Data_TB_BgRanges {

    /**
     * Starts empty and is not set by either constructor, only by setUserID.
     */
    private String UserID="";
    private int PreMax = 130;
    private int PreMin = 80;
    private int PostMax = 180;
    private int PostMin = 80;

    public Data_TB_BgRanges() {
        super();
    }

    /**
     * Takes the max before the min in each pair, so new Data_TB_BgRanges(140, 70, 200, 70) gives
     * PreMax 140, PreMin 70, PostMax 200 and PostMin 70; values are stored as given, with no
     * ordering check.
     */
    public Data_TB_BgRanges(int preMax, int preMin, int postMax, int postMin) {
        super();
        this.PreMax = preMax;
        this.PreMin = preMin;
        this.PostMax = postMax;
        this.PostMin = postMin;
    }

    public int getPostMax() {
        return PostMax;
    }

    public int getPostMin() {
        return PostMin;
    }
    public int getPreMax() {
        return PreMax;
    }

    public int getPreMin() {
        return PreMin;
    }

    public String getUserID() {
        return UserID;
    }

    public void setPostMax(int postMax) {
        PostMax = postMax;
    }

    public void setPostMin(int postMin) {
        PostMin = postMin;
    }

    public void setPreMax(int preMax) {
        PreMax = preMax;
    }

    public void setPreMin(int preMin) {
        PreMin = preMin;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }
}
