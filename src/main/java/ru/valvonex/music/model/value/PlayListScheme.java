/*
 * Parcelable message value carrying a send code, a reply code, two integer arguments and one
 * object stored in a Bundle under EXTRA_OBJECT. The object's class name is kept in clazz so that
 * getObject can read the object back.
 */
package ru.valvonex.music.model.value;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class PlayListScheme extends GrandValue {

    public final static String EXTRA_OBJECT = "EXTRA_OBJECT";

    @Value
    public int sendMsg; //Message for send
    @Value
    public int receiveMsg; //Message for return
    @Value
    public int arg1;
    @Value
    public int arg2;
    @Value
    public String clazz;
    @Value
    public Bundle bundleWithObject = new Bundle();

    public final static Parcelable.Creator<PlayListScheme> CREATOR = getCreator(PlayListScheme.class);

    public PlayListScheme() {
    }

    /**
     * Callers must set this before getObject can return anything. An empty or null clazz makes
     * getObject return null.
     */
    public void setObjectClass(Class clazz) {
        this.clazz = clazz.getName();
    }

    public Object getObject() {
        if (!TextUtils.isEmpty(clazz)) {
            try {
                // The Bundle has to unparcel with the class loader of the stored type. If the name
                // can't be resolved, the trace is printed and null is returned.
                bundleWithObject.setClassLoader(Class.forName(clazz).getClassLoader());
                return bundleWithObject.get(EXTRA_OBJECT);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
