/*
 * Keeps the state of one ordering session in the Application object, so every screen reaches the
 * same instance through getApplication(). That state covers the chosen restaurant, the ordered
 * menu with its quantities, delivery or takeaway choices, pickup time, payment method and promo
 * code. Its main computation, getTotalOrderSumWithFeesForDelivery, combines NewOrderFragment's
 * menu total with SelectPaymentMethodFragment's promo discount and delivery fee. onCreate also
 * starts the Facebook SDK, and getBraintree builds a Braintree encryption object from a key in the
 * string resources.
 */
package com.jalnetro.jalnetro.other;

import android.app.Application;

import com.braintreegateway.encryption.Braintree;
import com.facebook.FacebookSdk;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.SelectPaymentMethodFragment;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCodeResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The session state the screens share: the restaurant, the order being built and how it is
 * delivered and paid.
 */
public class IWaiterApplication extends Application {
    private RestaurantBean restaurantBean;
    private ArrayList<RestaurantBean> restaurantList = new ArrayList<>();
    private ArrayList<MenuCategoryBean> orderedMenu = new ArrayList<>();
    private ArrayList<Long> orderedIds = new ArrayList<>();
    private List<MenuCategoryBean> orderList;
    private ServerResponse getRestaurantMenuResponse;
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    private PaymentMethod method;
    private PromoCodeResponse promoCodeResponse;
    private String table = "";
    private String additionalInfo;

    private boolean wantDelivery;
    /**
     * A new session defaults to takeaway as soon as possible, with no pickup time chosen.
     */
    private boolean wantTakeaway = true;
    private boolean userPressAssapButton = true;
    private boolean userPressChooseTimeButton;
    /**
     * Hour and minute both start at -1, outside any clock value, until a time is set.
     */
    private int pickUpHour = -1;
    private int pickUpMinute = -1;

    private String deliveryTelephone;
    private String deliveryAddress;
    private String deliveryPostcode;
    /**
     * Two delivery fees are kept. deliveryFee is set through setDeliveryPrice, and zipcodeFee goes
     * with zipcodeFullMatch from the zip code check. The total leaves the choice between them to
     * SelectPaymentMethodFragment.getDeliveryFee, which receives this object.
     */
    private double deliveryFee;
    private boolean zipcodeFullMatch;
    private double zipcodeFee;

    /**
     * Written by MainActivity.showFragment with the id of the screen being left.
     */
    private int previousFragmentId;
    private boolean isBackNeed;

    @Override
    public void onCreate() {
        super.onCreate();
        // The app id comes from the manifest's com.facebook.sdk.ApplicationId meta-data.
        FacebookSdk.sdkInitialize(this);
    }

    /**
     * Builds a new Braintree object on each call rather than caching one.
     */
    public Braintree getBraintree() {
        return new Braintree(getString(R.string.braintree_public_key));
    }

    /**
     * The menu total less the promo code discount, plus the delivery fee when delivering: the
     * total the payment screen shows and the amount the order sends.
     */
    public double getTotalOrderSumWithFeesForDelivery() {
        // The menu total in cents, with category discounts already applied.
        float totalCents = NewOrderFragment.calculateTotalSumCents(orderedMenu);
        // Example: 2 dishes at 1250 cents with a 10% category discount give 2 × (1250 − 125) =
        // 2250 cents, so total starts at 22.50.
        double total = totalCents / 100.0;
        // A response without a promo code, as for an unknown code, leaves the total unchanged.
        if (promoCodeResponse != null && promoCodeResponse.getPromoCode() != null) {
            // The discount is computed from the cents total and the percent. The value it returns
            // is subtracted from a total that is already in currency units.
            total -= SelectPaymentMethodFragment.calculatePromoCodeDiscountAmount(totalCents,
                    promoCodeResponse.getPromoCode().getDiscountPercent());
        }
        // When wantDelivery is false, no fee is added.
        if (wantDelivery) {
            total += SelectPaymentMethodFragment.getDeliveryFee(this);
        }
        // Rounds to two decimals: 22.456 becomes 2245.6, which rounds to 2246 and gives 22.46.
        return Math.round(total * 100) / 100.0;
    }

    public double getTotalOrderSumWithFees() {
        // Returns exactly the same value as getTotalOrderSumWithFeesForDelivery.
        return getTotalOrderSumWithFeesForDelivery();
    }

    /**
     * Clears every ordered quantity while keeping the categories and dishes of orderedMenu in
     * place.
     */
    public void setZeroQuantityInMenu() {
        for (MenuCategoryBean category : orderedMenu) {
            for (MenuItemBean item : category.getMenuItems()) {
                // Iterates over a copy of the key set because quantity 0 removes the key. Removing
                // from the live set while iterating it would throw
                // ConcurrentModificationException.
                for (List<MenuAddonBean.MenuAddonItem> addons : new ArrayList<>(item.getOrderedAddonsSet())) {
                    item.setQuantityForOrderedAddons(addons, 0);
                }
            }
        }
    }

    public RestaurantBean getRestaurantBean() {
        return restaurantBean;
    }

    public void setRestaurantBean(RestaurantBean restaurantBean) {
        this.restaurantBean = restaurantBean;
    }

    public ArrayList<RestaurantBean> getRestaurantList() {
        return restaurantList;
    }

    /**
     * Returns the list itself, so callers' changes change the session's order.
     */
    public ArrayList<MenuCategoryBean> getOrderedMenu() {
        return orderedMenu;
    }

    public ArrayList<Long> getOrderedIds() {
        return orderedIds;
    }

    public void setOrderList(List<MenuCategoryBean> orderList) {
        this.orderList = orderList;
    }

    public void setGetRestaurantMenuResponse(ServerResponse getRestaurantMenuResponse) {
        this.getRestaurantMenuResponse = getRestaurantMenuResponse;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public PaymentMethod getMethod() {
        return method;
    }

    public void setMethod(PaymentMethod method) {
        this.method = method;
    }

    public PromoCodeResponse getPromoCodeResponse() {
        return promoCodeResponse;
    }

    public void setPromoCodeResponse(PromoCodeResponse promoCodeResponse) {
        this.promoCodeResponse = promoCodeResponse;
    }

    public String getTable() {
        return table;
    }

    /** Never null, so the next order can escape its quotes after a reset. */
    public String getAdditionalInfo() {
        return additionalInfo == null ? "" : additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public boolean isWantDelivery() {
        return wantDelivery;
    }

    public void setWantDelivery(boolean wantDelivery) {
        this.wantDelivery = wantDelivery;
    }

    public boolean isWantTakeaway() {
        return wantTakeaway;
    }

    public void setWantTakeaway(boolean wantTakeaway) {
        this.wantTakeaway = wantTakeaway;
    }

    public boolean isUserPressAssapButton() {
        return userPressAssapButton;
    }

    public void setUserPressAssapButton(boolean userPressAssapButton) {
        this.userPressAssapButton = userPressAssapButton;
    }

    public void setUserPressChooseTimeButton(boolean userPressChooseTimeButton) {
        this.userPressChooseTimeButton = userPressChooseTimeButton;
    }

    public int getPickUpHour() {
        return pickUpHour;
    }

    public void setPickUpHour(int pickUpHour) {
        this.pickUpHour = pickUpHour;
    }

    public int getPickUpMinute() {
        return pickUpMinute;
    }

    public void setPickUpMinute(int pickUpMinute) {
        this.pickUpMinute = pickUpMinute;
    }

    public String getDeliveryTelephone() {
        return deliveryTelephone;
    }

    public void setDeliveryTelephone(String deliveryTelephone) {
        this.deliveryTelephone = deliveryTelephone;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getDeliveryPostcode() {
        return deliveryPostcode;
    }

    public void setDeliveryPostcode(String deliveryPostcode) {
        this.deliveryPostcode = deliveryPostcode;
    }

    /** The restaurant's own delivery fee, set with setDeliveryPrice. */
    public double getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryPrice(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public boolean isZipcodeFullMatch() {
        return zipcodeFullMatch;
    }

    public void setZipcodeFullMatch(boolean zipcodeFullMatch) {
        this.zipcodeFullMatch = zipcodeFullMatch;
    }

    public double getZipcodeFee() {
        return zipcodeFee;
    }

    public void setZipcodeFee(double zipcodeFee) {
        this.zipcodeFee = zipcodeFee;
    }

    public int getPreviousFragmentId() {
        return previousFragmentId;
    }

    public void setPreviousFragmentId(int previousFragmentId) {
        this.previousFragmentId = previousFragmentId;
    }

    public boolean isBackNeed() {
        return isBackNeed;
    }

    public void setIsBackNeed(boolean isBackNeed) {
        this.isBackNeed = isBackNeed;
    }
}
