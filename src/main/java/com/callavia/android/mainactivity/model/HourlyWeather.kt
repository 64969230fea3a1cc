/*
 * One hour's forecast: a time string, a whole-number temperature and conditions.
 */
package com.callavia.android.mainactivity.model

data class HourlyWeather(val time: String, val temperature: Int, val conditions: String)
