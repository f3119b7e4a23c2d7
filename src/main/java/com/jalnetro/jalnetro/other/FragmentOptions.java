/*
 * Defines a numeric ID for each screen fragment and fills a caller's list with one new instance of
 * each. The fragments are appended in the same order as the IDs, so the ID doubles as the list
 * index. That pairing holds only when the list starts empty and is filled once. Adding a screen
 * therefore means adding a constant and an add call at the matching position; inserting one in the
 * middle shifts every later index.
 */
package com.jalnetro.jalnetro.other;

import android.support.v4.app.Fragment;

import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.CustomizeOrderFragment;
import com.jalnetro.jalnetro.fragment.CvvNumberFragment;
import com.jalnetro.jalnetro.fragment.DeliveryAddressFragment;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.MyFavouritesFragment;
import com.jalnetro.jalnetro.fragment.MyOrdersFragment;
import com.jalnetro.jalnetro.fragment.MyProfileFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.PickUpTimeFragment;
import com.jalnetro.jalnetro.fragment.RestaurantInfoFragment;
import com.jalnetro.jalnetro.fragment.RestaurantMainMenuFragment;
import com.jalnetro.jalnetro.fragment.SelectDishesFragment;
import com.jalnetro.jalnetro.fragment.SelectPaymentMethodFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.fragment.SelectServerFragment;
import com.jalnetro.jalnetro.fragment.TermsAndConditionsFragment;
import com.jalnetro.jalnetro.fragment.ThankYouForOrderFragment;
import com.jalnetro.jalnetro.fragment.UpdateFragment;
import com.jalnetro.jalnetro.fragment.UserLoginFragment;
import com.jalnetro.jalnetro.fragment.ZipCodeNoMatchFragment;
import com.jalnetro.jalnetro.fragment.ZipCodePartialMatchFragment;

import java.util.List;

public class FragmentOptions {

    /**
     * The IDs run consecutively from 0 to 22, one for each of the 23 add calls in
     * initFragmentsList, and must stay gap-free to match list positions.
     */
    public static final int ID_SELECT_RESTAURANT_FRAGMENT = 0;
    public static final int ID_RESTAURANT_MAIN_MENU_FRAGMENT = 1;
    /**
     * Index 2 is filled by SelectDishesFragment, not by a class named after the menu.
     */
    public static final int ID_SELECT_MENU_FRAGMENT = 2;
    public static final int ID_USER_LOGIN_FRAGMENT = 3;
    public static final int ID_SHOW_MY_ORDERS_FRAGMENT = 4;
    public static final int ID_MY_FAVOURITES_FRAGMENT = 5;
    public static final int ID_SHOW_NEW_ORDER_FRAGMENT = 6;
    public static final int ID_CUSTOMIZE_ORDER_FRAGMENT = 7;
    public static final int ID_MY_SETTINGS = 8;
    public static final int ID_ADD_CREDIT_CARD = 9;
    public static final int ID_MY_PROFILE = 10;
    public static final int ID_CVV = 11;
    /**
     * The misspelled name is the one used for index 12, PickUpTimeFragment.
     */
    public static final int ID_PICK_UP_TME_FRAGMENT = 12;
    public static final int ID_DELIVERY_ADDRESS_FRAGMENT = 13;
    public static final int ID_THANK_YOU_FOR_ORDER_FRAGMENT = 14;
    public static final int ID_TERMS_AND_CONDITIONS = 15;
    public static final int ID_SELECT_PAYMENT_METHOD = 16;
    public static final int ID_REST_INFO = 17;
    /**
     * Index 18 holds UpdateFragment.
     */
    public static final int ID_NEED_UPDATE = 18;
    public static final int ID_DELIVERY_TAKEAWAY_FRAGMENT = 19;
    /**
     * Index 20 holds SelectServerFragment.
     */
    public static final int ID_SELECT_SERVER_POINT = 20;
    public static final int ID_ZIP_CODE_NO_MATCH = 21;
    public static final int ID_ZIP_CODE_PARTIAL_MATCH = 22;

    /**
     * The list is appended to, not cleared. If it already held two items, SelectRestaurantFragment
     * would land at index 2 and every ID would be off by two. A second call adds another 23 new
     * fragments after the first set.
     */
    public static void initFragmentsList(List<Fragment> mFragments) {
        // Position 0, matching ID_SELECT_RESTAURANT_FRAGMENT; the order of the calls below must
        // follow the constants exactly.
        mFragments.add(SelectRestaurantFragment.newInstance());
        mFragments.add(RestaurantMainMenuFragment.newInstance());
        mFragments.add(SelectDishesFragment.newInstance());
        mFragments.add(UserLoginFragment.newInstance());
        mFragments.add(MyOrdersFragment.newInstance());
        mFragments.add(MyFavouritesFragment.newInstance());
        mFragments.add(NewOrderFragment.newInstance());
        mFragments.add(CustomizeOrderFragment.newInstance());
        mFragments.add(MySettingsFragment.newInstance());
        mFragments.add(AddCreditCardFragment.newInstance());
        mFragments.add(MyProfileFragment.newInstance());
        mFragments.add(CvvNumberFragment.newInstance());
        mFragments.add(PickUpTimeFragment.newInstance());
        mFragments.add(DeliveryAddressFragment.newInstance());
        mFragments.add(ThankYouForOrderFragment.newInstance());
        mFragments.add(TermsAndConditionsFragment.newInstance());
        mFragments.add(SelectPaymentMethodFragment.newInstance());
        mFragments.add(RestaurantInfoFragment.newInstance());
        mFragments.add(UpdateFragment.newInstance());
        mFragments.add(DeliveryTakeawayFragment.newInstance());
        mFragments.add(SelectServerFragment.newInstance());
        mFragments.add(ZipCodeNoMatchFragment.newInstance());
        // The last add call, at index 22, matches ID_ZIP_CODE_PARTIAL_MATCH, so an empty list ends
        // with size 23.
        mFragments.add(ZipCodePartialMatchFragment.newInstance());
    }
}
