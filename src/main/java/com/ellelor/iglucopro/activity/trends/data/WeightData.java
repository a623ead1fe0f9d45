/*
 * Holds one page of weight records together with the paging data: current page, items per page,
 * total item count and total page count, plus a long TS value. The records are kept as an
 * ArrayList of Weight. Each setter stores its value unchanged, and nothing checks that the count
 * fields agree with each other or with the list size.
 */
package com.ellelor.iglucopro.activity.trends.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 校验返回的底层数据的总数据结构
 *
 */

public class WeightData implements Serializable {

    private long TS;
    private int currentPage;
    private int numsPerPage;
    private int data_total;
    private int totalPages;
    /**
     * Holds the list itself and not a copy: setData stores the reference it is given and getData
     * returns that same reference, so a caller's changes show up here. It is null until setData is
     * called.
     */
    private ArrayList<Weight> data;

    public int getCurrentPage() {
        return currentPage;
    }

    public ArrayList<Weight> getData() {
        return data;
    }

    public int getData_total() {
        return data_total;
    }

    public int getNumsPerPage() {
        return numsPerPage;
    }

    public long getTS() {
        return TS;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setData(ArrayList<Weight> data) {
        this.data = data;
    }


    public void setData_total(int data_total) {
        this.data_total = data_total;
    }

    public void setNumsPerPage(int numsPerPage) {
        this.numsPerPage = numsPerPage;
    }

    public void setTS(long TS) {
        this.TS = TS;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
