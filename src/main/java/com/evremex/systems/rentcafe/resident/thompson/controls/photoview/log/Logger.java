/*
 * Logging contract of five method names, each with a tag-and-message overload and one that also
 * takes a Throwable, all returning an int; LogManager hands out the active implementation.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls.photoview.log;

@SuppressWarnings("unused")
public interface Logger {

    int v(String tag, String msg);

    int v(String tag, String msg, Throwable tr);

    int d(String tag, String msg);

    int d(String tag, String msg, Throwable tr);

    int i(String tag, String msg);

    int i(String tag, String msg, Throwable tr);

    int w(String tag, String msg);

    int w(String tag, String msg, Throwable tr);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);

}
