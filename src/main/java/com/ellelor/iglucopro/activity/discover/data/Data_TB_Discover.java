/*
 * Stores one discover article as a Serializable bean of getters and setters. Its tags are plain
 * strings rather than Tag objects, and its hit count is a String rather than the int used by
 * Data_Discover. Nothing here converts between the two shapes.
 */
package com.ellelor.iglucopro.activity.discover.data;

import java.io.Serializable;
import java.util.List;

/**
 * Field names mix a capitalized style (HIts, Intro, IsActive, ServiceUUID, Tags) with camelCase.
 * Java serialization records them exactly as spelled, so renaming one changes the stored form.
 */
public class Data_TB_Discover implements Serializable {

    private String HIts;
    private String Intro;
    private int IsActive;
    private String ServiceUUID;
    private List<String> Tags;
    private int id;
    private String title;
    private String articleUrl;
    private int isRecommended;
    private int clickTimes;
    private String imageUrl;
    private int isCollected;

    /**
     * Each field is assigned its own current value, so a new instance keeps Java defaults: 0 for
     * every int, and null for every String and for the tag list. Callers fill it through the
     * setters.
     */
    public Data_TB_Discover() {
        this.id = id;
        this.title = title;
        this.articleUrl = articleUrl;
        this.isRecommended = isRecommended;
        this.clickTimes = clickTimes;
        this.imageUrl = imageUrl;
        this.isCollected = isCollected;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public int getClickTimes() {
        return clickTimes;
    }

    public String getHIts() {
        return HIts;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIntro() {
        return Intro;
    }

    public int getIsActive() {
        return IsActive;
    }

    public int getIsCollected() {
        return isCollected;
    }

    public int getIsRecommended() {
        return isRecommended;
    }

    public String getServiceUUID() {
        return ServiceUUID;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object, and it is null
     * until setTags runs.
     */
    public List<String> getTags() {
        return Tags;
    }

    public String getTitle() {
        return title;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public void setClickTimes(int clickTimes) {
        this.clickTimes = clickTimes;
    }

    public void setHIts(String HIts) {
        this.HIts = HIts;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIntro(String intro) {
        Intro = intro;
    }

    public void setIsActive(int isActive) {
        IsActive = isActive;
    }

    public void setIsCollected(int isCollected) {
        this.isCollected = isCollected;
    }

    public void setIsRecommended(int isRecommended) {
        this.isRecommended = isRecommended;
    }

    public void setServiceUUID(String serviceUUID) {
        ServiceUUID = serviceUUID;
    }

    public void setTags(List<String> tags) {
        Tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
