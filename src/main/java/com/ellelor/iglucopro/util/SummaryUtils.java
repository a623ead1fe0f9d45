/*
 * Computes blood-glucose summary figures for the current user over a date range: reading counts,
 * averages, extremes, and counts or ratios of readings above, inside or below a target band. Every
 * public statistic calls getCurbyDate, which queries TABLE_TB_BGRESULT for the user id read
 * through UserSPUtil, an inclusive time window and values from 20 to 600, then walks that cursor
 * once and closes it. Each reading's BGRESULT_MEASURETIMETAG chooses the bounds: PreMin and PreMax
 * for tags 1, 3, 5, 7, 9, 10 and 11, and PostMin and PostMax for tags 2, 4, 6 and 8. Those bounds
 * are fields set by setTargetRange on the instance shared through getInstance, so that call must
 * come before any high, normal or low classification.
 */
package com.ellelor.iglucopro.util;

import android.content.Context;
import android.database.Cursor;

import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.util.ArrayList;

/**
 * Each statistic runs its own query and nothing is cached between calls, so two figures taken one
 * after the other can disagree if the table changes in between.
 */
public class SummaryUtils {

    /**
     * Database helper created once in the constructor; every query in this class goes through its
     * selectData.
     */
    private DataBaseTools db;
    /**
     * Kept so getCurbyDate can look up the user id through UserSPUtil on every query; the id is
     * not stored in this class.
     */
    private Context mContext;
    /**
     * Static holder for the instance that getInstance returns; it keeps the Context and target
     * range of whichever caller created it first.
     */
    private static SummaryUtils mSummaryUtils;

    /**
     * Creates the instance only when none exists, so later calls ignore their context argument.
     * Because the target bounds are instance fields, a setTargetRange made by one caller through
     * here is seen by every other caller that uses this method.
     */
    public static SummaryUtils getInstance(Context context) {
        if (mSummaryUtils == null)
            mSummaryUtils = new SummaryUtils(context);
        return mSummaryUtils;
    }

    /**
     * Being public, the constructor can also create instances outside getInstance; such an
     * instance starts with all four target bounds at 0 and does not share the cached instance's
     * range.
     */
    public SummaryUtils(Context context) {
        db = new DataBaseTools(context);
        mContext = context;
    }

    /**
     * Target band bounds, inclusive at both ends in the normal checks. They stay 0 until
     * setTargetRange runs; with a max of 0, every row of a classified tag counts as high, because
     * the query only returns values of at least 20.
     */
    private int PreMin;
    private int PreMax;
    private int PostMin;
    private int PostMax;

    /**
     * Floor between the low band and the warning band for pre-bound tags: values from PreLow up to
     * but not including PreMin are low, and values from 20 up to but not including PreLow are
     * warnings. The bands only split cleanly while PreMin is at least PreLow; with PreMin 50, the
     * low test bg < 50 && bg >= 54 matches nothing, and values 50 to 53 pass both the normal test
     * and the warning test.
     */
    private int PreLow = 54;
    /**
     * Plays the same role as PreLow for tags 2, 4, 6 and 8 in the low checks and in
     * getWarningsbyDate.
     */
    private int PostLow = 54;

    /**
     * Stores the four bounds that every high, normal and low test reads at classification time, so
     * a later call changes the results of all following queries. No ordering is checked: if a min
     * is above its max, no reading of those tags can be normal, but highs and lows are still
     * counted on their own.
     */
    public void setTargetRange(int PreMin, int PreMax, int PostMin, int PostMax) {

        this.PreMin = PreMin;
        this.PreMax = PreMax;
        this.PostMin = PostMin;
        this.PostMax = PostMax;

    }

    /**
     * Counts rows by stepping through the cursor instead of asking for a row count. The result
     * covers only rows that pass getCurbyDate's filters (this user, the date window, values 20 to
     * 600). A null cursor from a failed query gives 0.
     */
    public int getTotalCountbyDate(String startDate, String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        int count = 0;
        while (cursor != null && cursor.moveToNext()) {
            count++;
        }

        // The cursor from getCurbyDate belongs to the caller, so each statistic closes it once the
        // scan is done.
        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * 平均血糖
     *
     * @return 算的是有测量值的
     */
    public float getTotalAveragebyDate(String startDate, String endDate) {
        // Arithmetic mean of the readings in the window, skipping zero values. Example: readings
        // 100, 150 and 200 sum to 450 over a count of 3, giving 150. A null cursor leaves the
        // result at 0.
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            float glucoseCount = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                glucoseCount += bg;
                count++;
            }

            if (cursor != null) {
                cursor.close();
            }
            // The count check avoids 0 / 0, which in float arithmetic gives NaN rather than
            // throwing. When nothing was counted, glucoseCount is still 0, so the fallback also
            // returns 0.
            if (count != 0)
                result = glucoseCount / count;
            else
                result = glucoseCount;
        }

        return result;
    }

    /**
     * Builds the query that every statistic depends on. Both dates go through Method's parsers.
     * The end date gets " 23:59:59" appended so the whole final day falls inside the window. Both
     * parsed values are divided by 1000 before being compared with BGRESULT_MEASURETIME, and the
     * comparison is inclusive at both ends. The caller owns the returned cursor and must close it.
     */
    public Cursor getCurbyDate(String startDate, String endDate) {
        long startTime = Method.string2Long_MMddyy(startDate) / 1000;
        long endTime = Method.string2Long_MMddyy_endtime(endDate + " 23:59:59") / 1000;
        Cursor cursor = null;
        // Returns only rows for the current user id whose value lies between 20 and 600 inclusive,
        // in ascending measure-time order. Because the value floor is 20, the "bg >= 20" tests in
        // the warning methods hold for every row this query can return.
        try {
            cursor = db.selectData("TABLE_TB_BGRESULT", null, "(" +
                            "BGRESULT_USERID" + " = '" +
                            UserSPUtil.getUserID(mContext) + "') AND " +
                            "BGRESULT_MEASURETIME" + ">=" + startTime + " AND " + "BGRESULT_MEASURETIME" + " <=" + endTime +
                            " AND "+"BGRESULT_MEASUREVALUE"+"<=600 AND "+"BGRESULT_MEASUREVALUE"+">=20 "+" order by "+"BGRESULT_MEASURETIME"

                    , true);
        } catch (Exception e) {
            // Any failure is printed and swallowed, leaving the cursor null. Every caller treats
            // null as an empty window and returns 0.
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * 指定日期区间，偏高比例(包括以下各类)
     */
    public float getHighsbyDate(String startDate, String endDate) {
        // Share of all readings in the window that exceed the max for their tag. The denominator
        // counts every row, including rows whose tag matches no branch, so such rows lower the
        // ratio without ever counting as high. Example with PreMax 130 and PostMax 180: tag/value
        // pairs (1,140), (2,170), (3,120) and (6,200) give 2 highs over 4 rows, so 0.5.
        Cursor cursor = getCurbyDate(startDate, endDate);
        if (cursor == null)
            return 0;
        int countBeforeBreakfastHighs = 0;
        int countBeforeLunchHighs = 0;
        int countAfterBreakfastHighs = 0;
        int countAfterLunchHighs = 0;
        int countBeforeDinnerHighs = 0;
        int countAfterDinnerHighs = 0;
        int countBedTimeHighs = 0;
        int countSnackHighs = 0;
        int countNightTimeHighs = 0;
        int countOtherTimeHighs = 0;
        int countUnspecifiedTimeHighs=0;

        // Incremented for every row before the tag test, so it is the full denominator of the
        // ratio.
        int all = 0;
        while (cursor.moveToNext()) {
            float bg = cursor.getFloat(cursor
                    .getColumnIndex("BGRESULT_MEASUREVALUE"
                    ));
            all++;
            // The tag column is read again in each else-if test. The branches exclude one another,
            // so a row lands in at most one bucket.
            if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 1L) {
                if (bg > PreMax) {
                    countBeforeBreakfastHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 2L) {
                if (bg > PostMax) {
                    countAfterBreakfastHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 3L) {
                if (bg > PreMax) {
                    countBeforeLunchHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 4L) {
                if (bg > PostMax) {
                    countAfterLunchHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 5L) {
                if (bg > PreMax) {
                    countBeforeDinnerHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 6L) {
                if (bg > PostMax) {
                    countAfterDinnerHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 7L) {
                // The explicit (float) casts compare the same way as the implicit int-to-float
                // promotion in the branches above.
                if (bg > (float) PreMax) {
                    countBedTimeHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 8L) {
                if (bg > (float) PostMax) {
                    countSnackHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 11L) {
                if (bg > (float) PreMax) {
                    countNightTimeHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 9L) {
                if (bg > (float) PreMax) {
                    countOtherTimeHighs++;
                }
            }else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 10L) {
                if (bg > (float) PreMax) {
                    countUnspecifiedTimeHighs++;
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty window returns 0 here, because 0 / 0 in float division would give NaN.
        if (all == 0)
            return 0;

        float countHigh;
        // The cast applies to the summed count before the division, so the result is a float
        // fraction from 0 to 1. Without it, int division would truncate every partial share to 0.
        countHigh = (float) (countBeforeBreakfastHighs + countAfterBreakfastHighs + countBeforeLunchHighs
                + countAfterLunchHighs + countBeforeDinnerHighs
                + countAfterDinnerHighs + countBedTimeHighs + countSnackHighs + countNightTimeHighs
                + countOtherTimeHighs + countUnspecifiedTimeHighs) / all;

        return countHigh;
    }

    /**
     * 指定日期区间，偏高次数(包括以下各类)
     */
    public int getHighsTimes(String startDate, String endDate) {
        // Uses the same tag-to-bound rules as getHighsbyDate but returns the raw number of high
        // readings, with no denominator. An empty window or a null cursor gives 0. The per-tag
        // High count methods further down cover tags 1 to 8 and 11, so for tags 9 and 10 this
        // method is the only source of a high count.
        Cursor cursor = getCurbyDate(startDate, endDate);
        if (cursor == null)
            return 0;
        int countBeforeBreakfastHighs = 0;
        int countBeforeLunchHighs = 0;
        int countAfterBreakfastHighs = 0;
        int countAfterLunchHighs = 0;
        int countBeforeDinnerHighs = 0;
        int countAfterDinnerHighs = 0;
        int countBedTimeHighs = 0;
        int countSnackHighs = 0;
        int countNightTimeHighs = 0;
        int countOtherTimeHighs = 0;
        int countUnspecifiedTimeHighs=0;

        // Rows with a tag outside the listed values fall through every branch and add nothing.
        while (cursor.moveToNext()) {
            float bg = cursor.getFloat(cursor
                    .getColumnIndex("BGRESULT_MEASUREVALUE"
                    ));
            if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 1L) {
                if (bg > PreMax) {
                    countBeforeBreakfastHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 2L) {
                if (bg > PostMax) {
                    countAfterBreakfastHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 3L) {
                if (bg > PreMax) {
                    countBeforeLunchHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 4L) {
                if (bg > PostMax) {
                    countAfterLunchHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 5L) {
                if (bg > PreMax) {
                    countBeforeDinnerHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 6L) {
                if (bg > PostMax) {
                    countAfterDinnerHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 7L) {
                if (bg > (float) PreMax) {
                    countBedTimeHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 8L) {
                if (bg > (float) PostMax) {
                    countSnackHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 11L) {
                if (bg > (float) PreMax) {
                    countNightTimeHighs++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 9L) {
                if (bg > (float) PreMax) {
                    countOtherTimeHighs++;
                }
            }else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 10L) {
                if (bg > (float) PreMax) {
                    countUnspecifiedTimeHighs++;
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // A plain int sum with no division, so no empty-window guard is needed.
        int countHigh = countBeforeBreakfastHighs + countAfterBreakfastHighs + countBeforeLunchHighs + countAfterLunchHighs
                + countBeforeDinnerHighs + countAfterDinnerHighs
                + countBedTimeHighs + countSnackHighs + countNightTimeHighs + countOtherTimeHighs + countUnspecifiedTimeHighs;

        return countHigh;
    }

    /**
     * 指定日期区间， 正常比例
     */
    public float getNormalsbyDate(String startDate, String endDate) {
        // Share of readings that lie inside the inclusive band for their tag, either [PreMin,
        // PreMax] or [PostMin, PostMax]. Example with a pre band of 70 to 130 and a post band of
        // 70 to 180: rows (1,130), (2,181) and (5,69) give 1 normal over 3, about 0.333. The 130
        // counts because both ends of the band are inclusive.
        Cursor cursor = getCurbyDate(startDate, endDate);
        if (cursor == null)
            return 0;
        int countBeforeBreakfastNormals = 0;
        int countBeforeLunchNormals = 0;
        int countAfterBreakfastNormals = 0;
        int countAfterLunchNormals = 0;
        int countBeforeDinnerNormals = 0;
        int countAfterDinnerNormals = 0;
        int countBedTimeNormals = 0;
        int countSnackNormals = 0;
        int countNightTimeNormals = 0;
        int countOtherNormals = 0;
        int countUnspecifiedTimeNormals=0;
        // Counted for every row, so readings with an unmatched tag still enlarge the denominator.
        int all = 0;
        while (cursor.moveToNext()) {
            float bg = cursor.getFloat(cursor
                    .getColumnIndex("BGRESULT_MEASUREVALUE"
                    ));
            all++;
            if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 1L) {
                if (bg >= PreMin && bg <= PreMax) {
                    countBeforeBreakfastNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 2L) {
                if (bg >= PostMin && bg <= PostMax) {
                    countAfterBreakfastNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 3L) {
                if (bg >= PreMin && bg <= PreMax) {
                    countBeforeLunchNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 4L) {
                if (bg >= PostMin && bg <= PostMax) {
                    countAfterLunchNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 5L) {
                if (bg >= PreMin && bg <= PreMax) {
                    countBeforeDinnerNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 6L) {
                if (bg >= PostMin && bg <= PostMax) {
                    countAfterDinnerNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 7L) {
                // Both bounds are inclusive. The cast on the lower bound only makes explicit the
                // promotion Java already applies.
                if (bg >= (float) PreMin && bg <= PreMax) {
                    countBedTimeNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 8L) {
                if (bg >= (float) PostMin && bg <= PostMax) {
                    countSnackNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 11L) {
                if (bg >= (float) PreMin && bg <= PreMax) {
                    countNightTimeNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 9L) {
                if (bg >= (float) PreMin && bg <= PreMax) {
                    countOtherNormals++;
                }
            }else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 10L) {
                if (bg >= (float) PreMin && bg <= PreMax) {
                    countUnspecifiedTimeNormals++;
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // Guards the division below, so an empty window returns 0 and not NaN.
        if (all == 0)
            return 0;

        int countNormal = countBeforeBreakfastNormals + countAfterBreakfastNormals
                + countBeforeLunchNormals
                + countAfterLunchNormals + countBeforeDinnerNormals
                + countAfterDinnerNormals + countBedTimeNormals
                + countSnackNormals + countNightTimeNormals + countOtherNormals + countUnspecifiedTimeNormals;

        // Casting countNormal to float before dividing by all keeps the fraction; int / int would
        // return 0 for every share below 1.
        return (float) countNormal / all;
    }

    /**
     * 指定日期区间， 正常次数
     */
    public int getNormalsTimes(String startDate, String endDate) {

        // Counts in-band readings using the same bounds as getNormalsbyDate, with no row total
        // because nothing is divided. Each test reads the value column twice from the current row,
        // and both reads return the same number.
        Cursor cursor = getCurbyDate(startDate, endDate);
        if (cursor == null)
            return 0;
        int countBeforeBreakfastNormals = 0;
        int countBeforeLunchNormals = 0;
        int countAfterBreakfastNormals = 0;
        int countAfterLunchNormals = 0;
        int countBeforeDinnerNormals = 0;
        int countAfterDinnerNormals = 0;
        int countBedTimeNormals = 0;
        int countSnackNormals = 0;
        int countNightTimeNormals = 0;
        int countOtherTimeNormals = 0;
        int countUnspecifiedTimeNormals=0;

        // Rows with a tag outside the handled values match no branch and are ignored.
        while (cursor.moveToNext()) {
            if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 1L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PreMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PreMax) {
                    countBeforeBreakfastNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 2L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PostMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PostMax) {
                    countAfterBreakfastNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 3L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PreMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PreMax) {
                    countBeforeLunchNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 4L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PostMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PostMax) {
                    countAfterLunchNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 5L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PreMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PreMax) {
                    countBeforeDinnerNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 6L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PostMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PostMax) {
                    countAfterDinnerNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 7L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PreMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PreMax) {
                    countBedTimeNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 8L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PostMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PostMax) {
                    countSnackNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 11L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PreMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PreMax) {
                    countNightTimeNormals++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 9L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PreMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PreMax) {
                    countOtherTimeNormals++;
                }
            }else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 10L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= PreMin && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) <= PreMax) {
                    countUnspecifiedTimeNormals++;
                }
            }

        }

        if (cursor != null) {
            cursor.close();
        }


        // The total equals the sum of the nine per-tag Norm count methods, plus any tag 9 and tag
        // 10 readings inside [PreMin, PreMax], provided the table does not change between those
        // calls.
        return countBeforeBreakfastNormals + countAfterBreakfastNormals + countBeforeLunchNormals + countAfterLunchNormals
                + countBeforeDinnerNormals + countAfterDinnerNormals
                + countBedTimeNormals + countSnackNormals + countNightTimeNormals + countOtherTimeNormals + countUnspecifiedTimeNormals;
    }

    /**
     * 指定日期区间，偏低血糖比例
     */
    public float getLowsbyDate(String startDate, String endDate) {
        // Share of readings in the low band: at or above PreLow (PostLow for tags 2, 4, 6 and 8)
        // but below the tag's min. Readings under that floor are not low here; they fall in the
        // warning band measured by getWarningsbyDate. Example with PreMin 70: tag-1 values 60, 54,
        // 50 and 90 give 2 lows (60 and 54) over 4 rows, so 0.5. The 50 falls in the warning band
        // instead.
        Cursor cursor = getCurbyDate(startDate, endDate);
        if (cursor == null)
            return 0;
        int countBeforeBreakfastLows = 0;
        int countBeforeLunchLows = 0;
        int countAfterBreakfastLows = 0;
        int countAfterLunchLows = 0;
        int countBeforeDinnerLows = 0;
        int countAfterDinnerLows = 0;
        int countBedTimeLows = 0;
        int countSnackLows = 0;
        int countNightTimeLows = 0;
        int countOtherTimeLows = 0;
        int countUnspecifiedTimeLows=0;
        int all = 0;
        while (cursor.moveToNext()) {
            float bg = cursor.getFloat(cursor
                    .getColumnIndex("BGRESULT_MEASUREVALUE"
                    ));
            all++;
            if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 1L) {
                // PreLow is inclusive and PreMin is exclusive, so a pre-tag low lies in [PreLow,
                // PreMin). A reading equal to PreMin counts as normal instead.
                if (bg < PreMin&&bg>=PreLow) {
                    countBeforeBreakfastLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 2L) {
                // Post-bound tags use the [PostLow, PostMin) interval instead.
                if (bg < PostMin&&bg>=PostLow) {
                    countAfterBreakfastLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 3L) {
                if (bg < PreMin&&bg>=PreLow) {
                    countBeforeLunchLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 4L) {
                if (bg < PostMin&&bg>=PostLow) {
                    countAfterLunchLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 5L) {
                if (bg < PreMin&&bg>=PreLow) {
                    countBeforeDinnerLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 6L) {
                if (bg < PostMin&&bg>=PostLow) {
                    countAfterDinnerLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 7L) {
                if (bg < PreMin&&bg>=PreLow) {
                    countBedTimeLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 8L) {
                if (bg < PostMin&&bg>=PostLow) {
                    countSnackLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 11L) {
                if (bg < PreMin&&bg>=PreLow) {
                    countNightTimeLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 9L) {
                if (bg < PreMin&&bg>=PreLow) {
                    countOtherTimeLows++;
                }
            }else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 10L) {
                if (bg < PreMin&&bg>=PreLow) {
                    countUnspecifiedTimeLows++;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // An empty window returns 0 before the division below.
        if (all == 0)
            return 0;
        // The whole sum is cast to float before dividing by all, so the result is a fraction. Rows
        // with an unmatched tag still count in all.
        return (float) (countBeforeBreakfastLows + countAfterBreakfastLows + countBeforeLunchLows + countAfterLunchLows
                + countBeforeDinnerLows
                + countAfterDinnerLows + countBedTimeLows + countSnackLows + countNightTimeLows
                + countOtherTimeLows + countUnspecifiedTimeLows) / all;

    }

    /**
     * 指定日期区间，偏低血糖次数
     */
    public int getLowsTimes(String startDate, String endDate) {
        // Raw count of low-band readings under the same bounds as getLowsbyDate, with no
        // denominator. It equals the nine per-tag Low count methods plus any low readings tagged 9
        // or 10.
        Cursor cursor = getCurbyDate(startDate, endDate);
        if (cursor == null)
            return 0;
        int countBeforeBreakfastLows = 0;
        int countBeforeLunchLows = 0;
        int countAfterBreakfastLows = 0;
        int countAfterLunchLows = 0;
        int countBeforeDinnerLows = 0;
        int countAfterDinnerLows = 0;
        int countBedTimeLows = 0;
        int countSnackLows = 0;
        int countNightTimeLows = 0;
        int countOtherTimeLows = 0;
        int countUnspecifiedTimeLows=0;

        // Each test reads the value column twice; both reads see the current row, so the pair acts
        // as a single interval check.
        while (cursor.moveToNext()) {
            if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 1L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PreLow) {
                    countBeforeBreakfastLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 2L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PostMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PostLow) {
                    countAfterBreakfastLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 3L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PreLow) {
                    countBeforeLunchLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 4L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PostMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PostLow) {
                    countAfterLunchLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 5L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PreLow) {
                    countBeforeDinnerLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 6L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PostMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PostLow) {
                    countAfterDinnerLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 7L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PreLow) {
                    countBedTimeLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 8L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PostMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PostLow) {
                    countSnackLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 11L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PreLow) {
                    countNightTimeLows++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 9L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PreLow) {
                    countOtherTimeLows++;
                }
            }else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 10L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreMin&&cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                ))>=PreLow) {
                    countUnspecifiedTimeLows++;
                }
            }

        }
        if (cursor != null) {
            cursor.close();
        }

        // The sum of every bucket is returned as is, and an empty window naturally gives 0.
        int countLow = countBeforeBreakfastLows + countAfterBreakfastLows + countBeforeLunchLows + countAfterLunchLows
                + countBeforeDinnerLows
                + countAfterDinnerLows + countBedTimeLows + countSnackLows + countNightTimeLows
                + countOtherTimeLows + countUnspecifiedTimeLows;

        return countLow;
    }

    /**
     * 指定日期区间，可能偏低比例
     */
    public float getWarningsbyDate(String startDate, String endDate) {
        // Share of readings in the warning band, from 20 up to but not including PreLow (PostLow
        // for tags 2, 4, 6 and 8). Example: tag-2 values 30, 53, 54 and 100 give 2 warnings (30
        // and 53) over 4 rows, so 0.5. The 54 is left out because the upper bound is strict, and
        // it belongs to the low band if PostMin is above 54.
        Cursor cursor = getCurbyDate(startDate, endDate);
        if (cursor == null)
            return 0;
        int countBeforeBreakfastWarnings = 0;
        int countBeforeLunchWarnings = 0;
        int countAfterBreakfastWarnings = 0;
        int countAfterLunchWarnings = 0;
        int countBeforeDinnerWarnings = 0;
        int countAfterDinnerWarnings = 0;
        int countBedTimeWarnings = 0;
        int countSnackWarnings = 0;
        int countNightTimeWarnings = 0;
        int countOtherTimeWarnings = 0;
        int countUnspecifiedTimeWarnings=0;
        int all = 0;
        while (cursor.moveToNext()) {
            float bg = cursor.getFloat(cursor
                    .getColumnIndex("BGRESULT_MEASUREVALUE"
                    ));
            all++;
            if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 1L) {
                // The floor of 20 is the same lower bound getCurbyDate puts in its query, so the
                // warning band starts at the smallest value the query can return.
                if (bg < PreLow && bg >= 20) {
                    countBeforeBreakfastWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 2L) {
                if (bg < PostLow && bg >= 20) {
                    countAfterBreakfastWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 3L) {
                if (bg < PreLow && bg >= 20) {
                    countBeforeLunchWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 4L) {
                if (bg < PostLow && bg >= 20) {
                    countAfterLunchWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 5L) {
                if (bg < PreLow && bg >= 20) {
                    countBeforeDinnerWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 6L) {
                if (bg < PostLow && bg >= 20) {
                    countAfterDinnerWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 7L) {
                if (bg < PreLow && bg >= 20) {
                    countBedTimeWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 8L) {
                if (bg < PostLow && bg >= 20) {
                    countSnackWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 11L) {
                if (bg < PreLow && bg >= 20) {
                    countNightTimeWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 9L) {
                if (bg < PreLow && bg >= 20) {
                    countOtherTimeWarnings++;
                }
            }else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 10L) {
                if (bg < PreLow && bg >= 20) {
                    countUnspecifiedTimeWarnings++;
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty window returns 0 instead of dividing 0 by 0.
        if (all == 0)
            return 0;
        // The cast on the summed count makes this a float division, giving a fraction from 0 to 1.
        return (float) (countBeforeBreakfastWarnings + countAfterBreakfastWarnings + countBeforeLunchWarnings
                + countAfterLunchWarnings + countBeforeDinnerWarnings
                + countAfterDinnerWarnings + countBedTimeWarnings + countSnackWarnings + countNightTimeWarnings
                + countOtherTimeWarnings + countUnspecifiedTimeWarnings) / all;
    }

    /**
     * 指定日期区间，可能偏低次数
     */
    public int getWarningTimesbyDate(String startDate, String endDate) {
        // Raw count of warning-band readings between 20 and each tag's low floor, with no
        // denominator and therefore no empty-window guard. A null cursor still returns 0 at the
        // check below.
        Cursor cursor = getCurbyDate(startDate, endDate);
        if (cursor == null)
            return 0;
        int countBeforeBreakfastWarnings = 0;
        int countBeforeLunchWarnings = 0;
        int countAfterBreakfastWarnings = 0;
        int countAfterLunchWarnings = 0;
        int countBeforeDinnerWarnings = 0;
        int countAfterDinnerWarnings = 0;
        int countBedTimeWarnings = 0;
        int countSnackWarnings = 0;
        int countNightTimeWarnings = 0;
        int countOtherTimeWarnings = 0;
        int countUnspecifiedTimeWarnings=0;
        // Rows are classified at most once, and tags outside the handled values add nothing.
        while (cursor.moveToNext()) {
            if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 1L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countBeforeBreakfastWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 2L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PostLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countAfterBreakfastWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 3L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countBeforeLunchWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 4L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countAfterLunchWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 5L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countBeforeDinnerWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 6L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countAfterDinnerWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 7L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countBedTimeWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 8L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countSnackWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 11L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countNightTimeWarnings++;
                }
            } else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 9L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countOtherTimeWarnings++;
                }
            }else if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
            )) == 10L) {
                if (cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) < PreLow && cursor.getFloat(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"
                )) >= 20) {
                    countUnspecifiedTimeWarnings++;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Returned directly as an int sum over all eleven tag buckets.
        return (countBeforeBreakfastWarnings + countAfterBreakfastWarnings + countBeforeLunchWarnings
                + countAfterLunchWarnings + countBeforeDinnerWarnings
                + countAfterDinnerWarnings + countBedTimeWarnings + countSnackWarnings + countNightTimeWarnings
                + countOtherTimeWarnings + countUnspecifiedTimeWarnings);
    }

    /**
     * 指定日期区间，最高血糖值
     */
    public float getMaxValuebyDate(String startDate, String endDate) {
        // Highest reading in the window. Values are first copied into a list, then scanned with
        // the first element as the starting maximum. Example: readings 120, 95 and 210 seed the
        // maximum at 120, and 210 then replaces it, so the result is 210. An empty window or a
        // null cursor returns 0. An exception while reading rows is caught without logging and
        // also leaves 0. The finally block closes the cursor on every path.
        ArrayList<Float> list = new ArrayList<Float>();
        Cursor cursor = null;
        float result = 0;
        try {
            cursor = getCurbyDate(startDate, endDate);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            )));
                }
            }
            // With no rows the loop is skipped entirely, so result keeps its initial 0 and never
            // reads list.get(0) on an empty list.
            if (!list.isEmpty()) {
                result = list.get(0);
                for (float i : list) {
                    if (i > result)
                        result = i;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * 指定日期区间，最低血糖值
     */
    public float getMinValuebyDate(String startDate, String endDate) {
        // Lowest reading, found the same way as getMaxValuebyDate but with < and with exceptions
        // printed before returning. Seeding with the first element matters here: a seed of 0 would
        // stay below every row, since the query never returns values under 20. Example: readings
        // 120, 95 and 210 give 95.
        ArrayList<Float> list = new ArrayList<Float>();
        Cursor cursor = null;
        float minValue = 0;
        try {
            cursor = getCurbyDate(startDate, endDate);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            )));
                }
            }
            if (!list.isEmpty()) {
                minValue = list.get(0);
                // Each Float is unboxed for the comparison; the strict < keeps the earlier of
                // equal minima, which does not change the returned value.
                for (float i : list) {
                    if (i < minValue)
                        minValue = i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the cursor in finally covers both the normal path and the exception path.
            if (cursor != null)
                cursor.close();
        }
        return minValue;
    }


    /**
     * Mean of tag-1 readings in the window. The loop reads every row but adds only tag-1 values to
     * the total. A window with no tag-1 readings, or a null cursor, returns 0 instead of dividing
     * by zero. Example: tag-1 values 100 and 120 among rows with other tags give 220 / 2 = 110.
     */
    public float getBeforeBreakfastAverageByDate(String startDate,
                                               String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            int beforeBreakfastCount = 0;// 早饭
            float beforeBreakfastTotal = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                count++;
                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 1L) {
                    // Reads the value column again instead of reusing bg; both reads come from the
                    // same row and give the same number.
                    beforeBreakfastTotal += cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ));
                    beforeBreakfastCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // The division runs only after at least one tag-1 reading has been summed; otherwise
            // result keeps its 0.
            if (count != 0 && beforeBreakfastCount != 0)
                result = beforeBreakfastTotal / beforeBreakfastCount;
        }
        return result;
    }

    /**
     * Mean of tag-2 readings, built the same way as the tag-1 average. No target bound applies, so
     * readings outside the band still count toward the mean. Example: tag-2 values 150 and 190
     * give 170. Returns 0 when no tag-2 row is found.
     */
    public float getAfterBreakfastAveragebyDate(String startDate,
                                               String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            int afterBreakfastCount = 0;// 早饭
            float afterBreakfastTotal = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                count++;
                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 2L) {
                    afterBreakfastTotal += cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ));
                    afterBreakfastCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // Divides only when tag-2 readings exist, so an empty bucket returns 0 and not NaN.
            if (count != 0 && afterBreakfastCount != 0)
                result = afterBreakfastTotal / afterBreakfastCount;
        }
        return result;
    }

    /**
     * Mean of tag-3 readings. restaurantTotal and restaurantCount hold the sum and the number of
     * those readings, and 0 is returned when there are none.
     */
    public float getBeforeLunchAveragebyDate(String startDate,
                                                String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            int restaurantCount = 0;// 午饭
            float restaurantTotal = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                count++;
                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 3L) {
                    restaurantTotal += cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ));
                    restaurantCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            if (count != 0 && restaurantCount != 0)
                result = restaurantTotal / restaurantCount;
        }
        return result;
    }

    /**
     * Mean of tag-4 readings, with the same zero result for an empty bucket or a null cursor.
     * Example: a single tag-4 reading of 160 gives 160.
     */
    public float getAfterLunchAveragebyDate(String startDate,
                                                String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            int afterLunchCount = 0;// 午饭
            float afterLunchTotal = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                count++;
                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 4L) {
                    afterLunchTotal += cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ));
                    afterLunchCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            if (count != 0 && afterLunchCount != 0)
                result = afterLunchTotal / afterLunchCount;
        }
        return result;
    }

    /**
     * Mean of tag-5 readings. Rows with other tags are read but not summed, so they do not affect
     * the result.
     */
    public float getBeforeDinnerAveragebyDate(String startDate,
                                                   String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            int beforeDinnerCount = 0;// 晚饭
            float beforeDinnerTotal = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                count++;
                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 5L) {
                    beforeDinnerTotal += cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ));
                    beforeDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            if (count != 0 && beforeDinnerCount != 0)
                result = beforeDinnerTotal / beforeDinnerCount;
        }
        return result;
    }

    /**
     * Mean of tag-6 readings, returning 0 when the window holds none.
     */
    public float getAfterDinnerAveragebyDate(String startDate,
                                                  String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            int afterDinnerCount = 0;// 晚饭
            float afterDinnerTotal = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                count++;
                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 6L) {
                    afterDinnerTotal += cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ));
                    afterDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            if (count != 0 && afterDinnerCount != 0)
                result = afterDinnerTotal / afterDinnerCount;
        }
        return result;
    }

    /**
     * Mean of tag-7 readings; beforeDinnerCount and beforeDinnerTotal in this method accumulate
     * tag 7 only.
     */
    public float getBedtimeAveragebyDate(String startDate,
                                               String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            int beforeDinnerCount = 0;
            float beforeDinnerTotal = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                count++;
                // Only tag 7 feeds the sum, so averages of tags 5 and 7 come from separate buckets
                // even though the local names match.
                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 7L) {
                    beforeDinnerTotal += cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ));
                    beforeDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            if (count != 0 && beforeDinnerCount != 0)
                result = beforeDinnerTotal / beforeDinnerCount;
        }
        return result;
    }

    /**
     * Mean of tag-8 readings, using local names that hold the tag-8 sum and count.
     */
    public float getSnackAveragebyDate(String startDate,
                                          String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            int beforeDinnerCount = 0;
            float beforeDinnerTotal = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                count++;
                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 8L) {
                    beforeDinnerTotal += cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ));
                    beforeDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            if (count != 0 && beforeDinnerCount != 0)
                result = beforeDinnerTotal / beforeDinnerCount;
        }
        return result;
    }

    /**
     * Mean of tag-11 readings, the tag the night-time high, low and normal counts also use; tags 9
     * and 10 are not part of this average.
     */
    public float getNittimeAveragebyDate(String startDate,
                                       String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);
        float result = 0;
        if (cursor != null) {
            int count = 0;// 有效记录数
            int beforeDinnerCount = 0;
            float beforeDinnerTotal = 0;
            while (cursor.moveToNext()) {

                float bg = cursor.getFloat(cursor
                        .getColumnIndex("BGRESULT_MEASUREVALUE"
                        ));
                if (bg == 0)
                    continue;
                count++;
                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 11L) {
                    beforeDinnerTotal += cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ));
                    beforeDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            if (count != 0 && beforeDinnerCount != 0)
                result = beforeDinnerTotal / beforeDinnerCount;
        }
        return result;
    }

    /**
     * Counts tag-1 readings in [PreLow, PreMin), the same rule getLowsTimes applies to tag 1, but
     * through a query of its own. Example with PreMin 70: tag-1 values 65, 54 and 53 count 2,
     * because 53 is below PreLow and belongs to the warning band. Returns 0 for an empty window or
     * a failed query.
     */
    public int getBeforeBreakfastLowCount(String startDate,
                                               String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeBreakfastCount = 0;// 早饭

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 1L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreLow)
                    beforeBreakfastCount++;
                }
            }
            // The cursor is closed inside the outer null check, so every path that received a
            // cursor closes it after the scan.
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeBreakfastCount;
    }
    /**
     * Counts tag-2 readings in [PostLow, PostMin). Example with PostMin 80: values 79 and 54 both
     * count, while 80 is treated as normal.
     */
    public int getAfterBreakfastLowCount(String startDate,
                                              String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterBreakfastCount = 0;// 早饭

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 2L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PostMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PostLow)
                        afterBreakfastCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterBreakfastCount;
    }
    /**
     * Counts tag-3 readings in [PreLow, PreMin), matching the before-lunch branch of getLowsTimes.
     */
    public int getBeforeLunchLowCount(String startDate,
                                           String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeLunchCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 3L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreLow)
                        beforeLunchCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeLunchCount;
    }
    /**
     * Counts tag-4 readings in [PostLow, PostMin), using the post bounds like every even meal tag.
     */
    public int getAfterLunchLowCount(String startDate,
                                           String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterLunchCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 4L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PostMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PostLow)
                        afterLunchCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterLunchCount;
    }
    /**
     * Counts tag-5 readings in [PreLow, PreMin); a null cursor leaves the count at 0.
     */
    public int getBeforeDinnerLowCount(String startDate,
                                        String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeDinnerCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 5L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreLow)
                        beforeDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeDinnerCount;
    }
    /**
     * Counts tag-6 readings in [PostLow, PostMin), one of the four tags judged by post bounds.
     */
    public int getAfterDinnerLowCount(String startDate,
                                       String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterDinnerCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 6L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PostMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PostLow)
                        afterDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterDinnerCount;
    }
    /**
     * Counts tag-7 readings in [PreLow, PreMin), since tag 7 uses the pre bounds throughout this
     * class.
     */
    public int getBedtimeLowCount(String startDate,
                                       String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int bedTimeCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 7L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreLow)
                        bedTimeCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return bedTimeCount;
    }
    /**
     * Counts tag-8 readings in [PostLow, PostMin), the same interval the tag-8 branch of
     * getLowsTimes uses.
     */
    public int getAfterSnackLowCount(String startDate,
                                       String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int snackCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 8L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PostMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PostLow)
                        snackCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return snackCount;
    }
    /**
     * Counts tag-11 readings in [PreLow, PreMin); tag 11 is judged by pre bounds.
     */
    public int getNighttimeLowCount(String startDate,
                                       String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int nighttimeCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 11L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreLow)
                        nighttimeCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return nighttimeCount;
    }


    /**
     * Counts tag-1 readings strictly above PreMax. Example with PreMax 130: values 130 and 131
     * give 1, because a value equal to the max is normal. If setTargetRange has not run, PreMax is
     * 0 and every tag-1 reading counts.
     */
    public int getBeforeBreakfastHighCount(String startDate,
                                                String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeBreakfastCount = 0;// 早饭

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 1L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>PreMax)
                        beforeBreakfastCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeBreakfastCount;
    }
    /**
     * Counts tag-2 readings strictly above PostMax, matching the after-breakfast branch of
     * getHighsTimes.
     */
    public int getAfterBreakfastHighCount(String startDate,
                                               String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterBreakfastCount = 0;// 早饭

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 2L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>PostMax)
                        afterBreakfastCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterBreakfastCount;
    }
    /**
     * Counts tag-3 readings strictly above PreMax; returns 0 for an empty window or a failed
     * query.
     */
    public int getBeforeLunchHighCount(String startDate,
                                            String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeLunchCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 3L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>PreMax)
                        beforeLunchCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeLunchCount;
    }
    /**
     * Counts tag-4 readings strictly above PostMax. Example with PostMax 180: values 181 and 180
     * give 1.
     */
    public int getAfterLunchHighCount(String startDate,
                                            String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterLunchCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 4L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>PostMax)
                        afterLunchCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterLunchCount;
    }
    /**
     * Counts tag-5 readings strictly above PreMax, one of the tags judged by pre bounds.
     */
    public int getBeforeDinnerHighCount(String startDate,
                                         String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeDinnerCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 5L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>PreMax)
                        beforeDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeDinnerCount;
    }
    /**
     * Counts tag-6 readings strictly above PostMax.
     */
    public int getAfterDinnerHighCount(String startDate,
                                        String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterDinnerCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 6L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>PostMax)
                        afterDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterDinnerCount;
    }
    /**
     * Counts tag-7 readings strictly above PreMax, the same test the tag-7 branches of
     * getHighsbyDate and getHighsTimes apply.
     */
    public int getBedtimeHighCount(String startDate,
                                    String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int bedTimeCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 7L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>PreMax)
                        bedTimeCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return bedTimeCount;
    }
    /**
     * Counts tag-8 readings strictly above PostMax.
     */
    public int getAfterSnackHighCount(String startDate,
                                    String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int snackCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 8L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>PostMax)
                        snackCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return snackCount;
    }
    /**
     * Counts tag-11 readings strictly above PreMax.
     */
    public int getNighttimeHighCount(String startDate,
                                    String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int nighttimeCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 11L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>PreMax)
                        nighttimeCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return nighttimeCount;
    }


    /**
     * Counts tag-1 readings inside [PreMin, PreMax], with both ends inclusive. Example with 70 to
     * 130: values 70, 130 and 131 give 2. Together with the tag-1 high, low and warning counts,
     * this covers every tag-1 row while PreLow is no higher than PreMin and PreMin is no higher
     * than PreMax.
     */
    public int getBeforeBreakfastNormCount(String startDate,
                                           String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeBreakfastCount = 0;// 早饭

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 1L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<=PreMax)
                        beforeBreakfastCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeBreakfastCount;
    }
    /**
     * Counts tag-2 readings inside [PostMin, PostMax], inclusive at both ends.
     */
    public int getAfterBreakfastNormCount(String startDate,
                                          String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterBreakfastCount = 0;// 早饭

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 2L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PostMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<=PostMax)
                        afterBreakfastCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterBreakfastCount;
    }
    /**
     * Counts tag-3 readings inside [PreMin, PreMax]; a null cursor gives 0.
     */
    public int getBeforeLunchNormCount(String startDate,
                                       String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeLunchCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 3L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<=PreMax)
                        beforeLunchCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeLunchCount;
    }
    /**
     * Counts tag-4 readings inside [PostMin, PostMax], matching the after-lunch branch of
     * getNormalsTimes.
     */
    public int getAfterLunchNormCount(String startDate,
                                      String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterLunchCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 4L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PostMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<=PostMax)
                        afterLunchCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterLunchCount;
    }
    /**
     * Counts tag-5 readings inside [PreMin, PreMax].
     */
    public int getBeforeDinnerNormCount(String startDate,
                                        String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeDinnerCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 5L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<=PreMax)
                        beforeDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeDinnerCount;
    }
    /**
     * Counts tag-6 readings inside [PostMin, PostMax].
     */
    public int getAfterDinnerNormCount(String startDate,
                                       String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterDinnerCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 6L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PostMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<=PostMax)
                        afterDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterDinnerCount;
    }
    /**
     * Counts tag-7 readings inside [PreMin, PreMax]. If the bounds were never set, both are 0 and
     * no reading qualifies.
     */
    public int getBedtimeNormCount(String startDate,
                                   String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int bedTimeCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 7L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<=PreMax)
                        bedTimeCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return bedTimeCount;
    }
    /**
     * Counts tag-8 readings inside [PostMin, PostMax].
     */
    public int getAfterSnackNormCount(String startDate,
                                 String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int snackCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 8L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PostMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<=PostMax)
                        snackCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return snackCount;
    }
    /**
     * Counts tag-11 readings inside [PreMin, PreMax].
     */
    public int getNighttimeNormCount(String startDate,
                                     String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int nighttimeCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 11L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=PreMin&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<=PreMax)
                        nighttimeCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return nighttimeCount;
    }




    /**
     * Counts tag-1 readings from 20 up to but not including PreLow. Example: values 20, 53 and 54
     * give 2; the 54 belongs to the low band instead. The floor of 20 matches the query's own
     * minimum.
     */
    public int getBeforeBreakfastWarnCount(String startDate,
                                           String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeBreakfastCount = 0;// 早饭

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 1L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreLow&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=20)
                        beforeBreakfastCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeBreakfastCount;
    }
    /**
     * Counts tag-2 readings in [20, PostLow), using the post floor like the tag-2 branch of
     * getWarningsbyDate.
     */
    public int getAfterBreakfastWarnCount(String startDate,
                                          String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterBreakfastCount = 0;// 早饭

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 2L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PostLow&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=20)
                        afterBreakfastCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterBreakfastCount;
    }
    /**
     * Counts tag-3 readings in [20, PreLow); returns 0 for an empty window or a failed query.
     */
    public int getBeforeLunchWarnCount(String startDate,
                                       String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeLunchCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 3L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreLow&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=20)
                        beforeLunchCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeLunchCount;
    }
    /**
     * Counts tag-4 readings in [20, PostLow).
     */
    public int getAfterLunchWarnCount(String startDate,
                                      String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterLunchCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 4L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PostLow&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=20)
                        afterLunchCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterLunchCount;
    }
    /**
     * Counts tag-5 readings in [20, PreLow).
     */
    public int getBeforeDinnerWarnCount(String startDate,
                                        String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int beforeDinnerCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 5L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreLow&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=20)
                        beforeDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return beforeDinnerCount;
    }
    /**
     * Counts tag-6 readings in [20, PostLow).
     */
    public int getAfterDinnerWarnCount(String startDate,
                                       String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int afterDinnerCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 6L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PostLow&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=20)
                        afterDinnerCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return afterDinnerCount;
    }
    /**
     * Counts tag-7 readings in [20, PreLow).
     */
    public int getBedtimeWarnCount(String startDate,
                                   String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int bedTimeCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 7L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreLow&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=20)
                        bedTimeCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return bedTimeCount;
    }
    /**
     * Counts tag-8 readings in [20, PostLow).
     */
    public int getAfterSnackWarnCount(String startDate,
                                 String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int snackCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 8L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PostLow&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=20)
                        snackCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return snackCount;
    }
    /**
     * Counts tag-11 readings in [20, PreLow), the last of the per-tag warning counts; it runs its
     * own query and closes the cursor before returning.
     */
    public int getNighttimeWarnCount(String startDate,
                                     String endDate) {
        Cursor cursor = getCurbyDate(startDate, endDate);

        int nighttimeCount = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {

                if (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"
                )) == 11L) {
                    if (cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))<PreLow&&cursor.getFloat(cursor
                            .getColumnIndex("BGRESULT_MEASUREVALUE"
                            ))>=20)
                        nighttimeCount++;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return nighttimeCount;
    }

}
