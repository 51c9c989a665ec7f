/*
 * Stand-in for Google Play services' InstanceID (play-services-iid), which no registry serves. It
 * keeps one made-up id for the app's install and builds tokens from it; no Google server is
 * asked.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("standin_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /** The install's id, made on first use. */
    public String getId() {
        String id = store.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            store.edit().putString("id", id).commit();
        }
        return id;
    }

    /** The same token for the same sender and scope until the install's id changes. */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return getId() + ":" + scope + "-" + authorizedEntity;
    }
}
