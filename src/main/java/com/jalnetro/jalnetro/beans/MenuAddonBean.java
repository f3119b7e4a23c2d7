package com.jalnetro.jalnetro.beans;

import com.jalnetro.jalnetro.other.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuAddonBean {

    /** One addon a dish can be ordered with, e.g. extra cheese. */
    public static class MenuAddonItem {
        private long id;
        private int priceCents;

        public MenuAddonItem(long id, int priceCents) {
            this.id = id;
            this.priceCents = priceCents;
        }

        public int getPriceCents() {
            return priceCents;
        }

        /** The addon as the order's items JSON lists it. */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("price", Util.centsToDouble(priceCents));
            return json;
        }
    }
}
