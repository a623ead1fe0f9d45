/*
 * Groups blood glucose records under one date label into eight lists, one for each meal-time slot,
 * together with two date strings, a year and a Date. The class does no sorting or filling itself,
 * so the code that builds a grid decides which record goes into which list. Every list is handed
 * out and replaced by reference, so callers share the lists with the grid rather than getting
 * copies.
 */
package com.ellelor.iglucopro.datebase;

import java.util.ArrayList;
import java.util.Date;

public class Data_TB_BGResult_Grid {


    /**
     * date and day are free-form strings; nothing here parses them or checks that they agree with
     * measureDate or year.
     */
    private String date = "";//月份  day

    private String day = "";//day

    /**
     * Defaults to 0 and is not set by either constructor, so it has to be set through setYear.
     */
    private int year;// 年



    /**
     * Null until setMeasureDate is called, because neither constructor assigns it.
     */
    private Date measureDate;

    /**
     * Each slot starts as its own empty list, so a grid built with the no-argument constructor can
     * take records straight away.
     */
    private ArrayList<Data_TB_BGResult> breakfast_pre_datas = new ArrayList<Data_TB_BGResult>(); // 早餐前的数据
    private ArrayList<Data_TB_BGResult> breakfast_post_datas = new ArrayList<Data_TB_BGResult>();// 早餐后的数据
    private ArrayList<Data_TB_BGResult> lunch_pre_datas = new ArrayList<Data_TB_BGResult>();// 午餐前的数据
    private ArrayList<Data_TB_BGResult> lunch_post_datas = new ArrayList<Data_TB_BGResult>();// 午餐后的数据
    private ArrayList<Data_TB_BGResult> dinner_pre_datas = new ArrayList<Data_TB_BGResult>();// 晚餐前的数据
    private ArrayList<Data_TB_BGResult> dinner_post_datas = new ArrayList<Data_TB_BGResult>();// 晚餐后的数据

    private ArrayList<Data_TB_BGResult> bedtime_datas = new ArrayList<Data_TB_BGResult>(); // 睡前的数据
    private ArrayList<Data_TB_BGResult> snack_datas = new ArrayList<Data_TB_BGResult>(); //加餐



    public Data_TB_BGResult_Grid() {
        super();
    }


    /**
     * Replaces six of the eight slot lists with the caller's lists; bedtime_datas and snack_datas
     * keep their fresh empty lists, and year and measureDate keep their defaults. Passing null for
     * any argument leaves that slot null.
     */
    public Data_TB_BGResult_Grid(String date, String day,
                                 ArrayList<Data_TB_BGResult> breakfast_pre_datas,
                                 ArrayList<Data_TB_BGResult> breakfast_post_datas,
                                 ArrayList<Data_TB_BGResult> lunch_pre_datas,
                                 ArrayList<Data_TB_BGResult> lunch_post_datas,
                                 ArrayList<Data_TB_BGResult> dinner_pre_datas,
                                 ArrayList<Data_TB_BGResult> dinner_post_datas) {
        super();
        this.date = date;
        this.day = day;
        // The caller's lists are stored by reference, so changes the caller makes afterwards show
        // up through this grid's getters.
        this.breakfast_pre_datas = breakfast_pre_datas;
        this.breakfast_post_datas = breakfast_post_datas;
        this.lunch_pre_datas = lunch_pre_datas;
        this.lunch_post_datas = lunch_post_datas;
        this.dinner_pre_datas = dinner_pre_datas;
        this.dinner_post_datas = dinner_post_datas;

    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Returns the stored list itself; every slot getter does the same, so adding to the result
     * changes the grid.
     */
    public ArrayList<Data_TB_BGResult> getBedtime_datas() {
        return bedtime_datas;
    }



    public ArrayList<Data_TB_BGResult> getBreakfast_post_datas() {
        return breakfast_post_datas;
    }



    public ArrayList<Data_TB_BGResult> getBreakfast_pre_datas() {
        return breakfast_pre_datas;
    }



    public String getDate() {
        return date;
    }



    public String getDay() {
        return day;
    }



    public ArrayList<Data_TB_BGResult> getDinner_post_datas() {
        return dinner_post_datas;
    }



    public ArrayList<Data_TB_BGResult> getDinner_pre_datas() {
        return dinner_pre_datas;
    }



    public ArrayList<Data_TB_BGResult> getLunch_post_datas() {
        return lunch_post_datas;
    }



    public ArrayList<Data_TB_BGResult> getLunch_pre_datas() {
        return lunch_pre_datas;
    }


    public Date getMeasureDate() {
        return measureDate;
    }


    public ArrayList<Data_TB_BGResult> getSnack_datas() {
        return snack_datas;
    }


    /**
     * Like the other slot setters, this swaps the reference outright; records in the old list are
     * not carried over.
     */
    public void setBedtime_datas(ArrayList<Data_TB_BGResult> bedtime_datas) {
        this.bedtime_datas = bedtime_datas;
    }

    public void setBreakfast_post_datas(
            ArrayList<Data_TB_BGResult> breakfast_post_datas) {
        this.breakfast_post_datas = breakfast_post_datas;
    }

    public void setBreakfast_pre_datas(
            ArrayList<Data_TB_BGResult> breakfast_pre_datas) {
        this.breakfast_pre_datas = breakfast_pre_datas;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public void setDay(String day) {
        this.day = day;
    }


    public void setDinner_post_datas(
            ArrayList<Data_TB_BGResult> dinner_post_datas) {
        this.dinner_post_datas = dinner_post_datas;
    }


    public void setDinner_pre_datas(ArrayList<Data_TB_BGResult> dinner_pre_datas) {
        this.dinner_pre_datas = dinner_pre_datas;
    }


    public void setLunch_post_datas(ArrayList<Data_TB_BGResult> lunch_post_datas) {
        this.lunch_post_datas = lunch_post_datas;
    }


    public void setLunch_pre_datas(ArrayList<Data_TB_BGResult> lunch_pre_datas) {
        this.lunch_pre_datas = lunch_pre_datas;
    }

    public void setMeasureDate(Date measureDate) {
        this.measureDate = measureDate;
    }

    public void setSnack_datas(ArrayList<Data_TB_BGResult> snack_datas) {
        this.snack_datas = snack_datas;
    }

}
