/*
 * Holds one article entry of the discover feed as a Serializable bean of plain fields with
 * matching getters and setters, and no logic of its own. DownloadDiscover delivers lists of these,
 * built from the top and recommended lists of Data_Download. Tags are kept as Tag objects, and
 * each one pairs a tag name with a tag service id.
 */
package com.ellelor.iglucopro.activity.discover.data;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the shape of the class.
 * Adding, removing or renaming a field therefore makes earlier serialized instances unreadable.
 */
public class Data_Discover implements Serializable {

    private int BookMarked;
    private int Hits;
    private String ImgPath;
    private String Intro;
    private int IsAlive;
    private String Link;
    private int OrderId;
    private String ServiceUUID;
    private int Status;
    private List<Tag> Tags;
    private String Title;

    public int getBookMarked() {
        return BookMarked;
    }

    public int getHits() {
        return Hits;
    }

    public String getImgPath() {
        return ImgPath;
    }

    public String getIntro() {
        return Intro;
    }

    public int getIsAlive() {
        return IsAlive;
    }

    public String getLink() {
        return Link;
    }

    public int getOrderId() {
        return OrderId;
    }

    public String getServiceUUID() {
        return ServiceUUID;
    }

    public int getStatus() {
        return Status;
    }

    public List<Tag> getTags() {
        return Tags;
    }

    public String getTitle() {
        return Title;
    }

    public void setBookMarked(int bookMarked) {
        BookMarked = bookMarked;
    }

    public void setHits(int hits) {
        Hits = hits;
    }

    public void setImgPath(String imgPath) {
        ImgPath = imgPath;
    }

    public void setIntro(String intro) {
        Intro = intro;
    }

    public void setIsAlive(int isAlive) {
        IsAlive = isAlive;
    }

    public void setLink(String link) {
        Link = link;
    }

    public void setOrderId(int orderId) {
        OrderId = orderId;
    }

    public void setServiceUUID(String serviceUUID) {
        ServiceUUID = serviceUUID;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public void setTags(List<Tag> tags) {
        Tags = tags;
    }

    public void setTitle(String title) {
        Title = title;
    }

    /**
     * Tag is a non-static inner class, so it cannot be created without an enclosing Data_Discover
     * and keeps a hidden reference to it. Serializing a Tag writes that outer object as well.
     */
    class Tag implements Serializable {
        private String TagName;
        private String TagServiceUUID;

        public String getTagName() {
            return TagName;
        }

        public String getTagServiceUUID() {
            return TagServiceUUID;
        }

        public void setTagName(String tagName) {
            TagName = tagName;
        }

        public void setTagServiceUUID(String tagServiceUUID) {
            TagServiceUUID = tagServiceUUID;
        }
    }
}
