/*
 * A single transform whose behaviour is fixed by kind at construction: the validity of a slot's
 * time, a slot's start minutes, or keeping only OkResult items.
 */
package app.widget;

import items.ResultItem;

import functions.Transform;

import results.OkResult;

/**
 * 按 kind 选择的转换：0 = 时间是否非法，1 = 开始分钟（非法为 0），其他 = 取成功结果或 null。
 */
public final class SlotFilter implements Transform {
    public final int kind;

    public SlotFilter(int kind) { this.kind = kind; }

    @Override
    public Object apply(Object x) {
        switch (kind) {
            case 0: { WidgetSlot it = (WidgetSlot) x; return WidgetSlot.parseMinutes(it.start) == null; }
            // An invalid start yields 0 rather than null, so "0:00" and bad input both give 0.
            case 1: { WidgetSlot it = (WidgetSlot) x; var v = WidgetSlot.parseMinutes(it.start); return v == null ? Integer.valueOf(0) : v; }
            // Any kind other than 0 or 1 lands here, and a non-OkResult item maps to null.
            default: { ResultItem i = (ResultItem) x; return i instanceof OkResult ? i : null; }
        }
    }
}
