/*
 * Label contact with only the base fields. create stamps TYPE_LABLE_CONTACT_MAN (8), while the
 * protected constructor lets a subclass choose another type.
 */
package com.renlelia.qixin.model.entity.contacts;

public class LabelContactMan extends BaseContactMan {

    protected LabelContactMan(long rowId, int type, String name) {
        super(rowId, type, name);
    }

    public static LabelContactMan create(long rowId, String name) {
        return new LabelContactMan(rowId, TYPE_LABLE_CONTACT_MAN, name);
    }

}
