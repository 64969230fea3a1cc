/*
 * One day's forecast: a date string, whole-number high and low, and conditions.
 */
package com.callavia.android.mainactivity.model

data class DailyWeather(val date: String, val high: Int, val low: Int, val conditions: String)
