/*
 * Home screen with a three-tab bottom bar that swaps the home, list and me fragments inside
 * R.id.id_content. onCreate first looks up fragments already attached under the tags "home",
 * "list" and "me". setTabSelection then creates a missing fragment on its first selection and
 * otherwise only hides and shows fragments, so each tab keeps one instance. Back must be pressed
 * twice within two seconds to leave, and destroying the screen clears the login_status flag that
 * sign-in sets.
 */
package com.braletec.cashier.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.fragment.HomeFragment;
import com.braletec.cashier.fragment.ListFragment;
import com.braletec.cashier.fragment.MeFragment;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mTabBtnHome;
    private LinearLayout mTabBtnList;
    private LinearLayout mTabBtnMe;

    /**
     * This is the framework fragment manager, not the support one; the tag lookups and every
     * transaction in setTabSelection go through it.
     */
    private FragmentManager fragmentManager;

    private HomeFragment homeFragment;
    private ListFragment listFragment;
    private MeFragment meFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Zero turns the inherited idle timer off, so this screen never finishes on its own. This
        // runs after super.onCreate has built the handler, and it overrides any TimeOut restored
        // from saved state.
        setTimeOut(0);
        initViews();
        fragmentManager = getFragmentManager();
        // After re-creation the manager has already re-attached the earlier fragments. Finding
        // them by tag keeps setTabSelection from adding a second copy on top of them.
        homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("home");
        listFragment = (ListFragment) fragmentManager.findFragmentByTag("list");
        meFragment = (MeFragment) fragmentManager.findFragmentByTag("me");
        // Every creation, re-creation included, starts on the home tab.
        setTabSelection(0);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        mTabBtnHome = (LinearLayout) findViewById(R.id.ll_tab_bottom_home);
        mTabBtnList = (LinearLayout) findViewById(R.id.ll_tab_bottom_list);
        mTabBtnMe = (LinearLayout) findViewById(R.id.ll_tab_bottom_me);
        mTabBtnHome.setOnClickListener(this);
        mTabBtnList.setOnClickListener(this);
        mTabBtnMe.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_tab_bottom_home:
                setTabSelection(0);
                break;

            case R.id.ll_tab_bottom_list:
                setTabSelection(1);
                break;

            case R.id.ll_tab_bottom_me:
                setTabSelection(2);
                break;

            default:
                break;
        }
    }

    /**
     * The method greys all three buttons, hides every existing fragment, and then highlights the
     * chosen tab and shows or adds its fragment. All of this is one transaction, so only one
     * fragment is visible after the commit. An index outside 0 to 2 leaves every tab grey and
     * every fragment hidden.
     */
    private void setTabSelection(int index) {
        // 每次选中之前先清楚掉上次的选中状态
        resetBtn();
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        switch (index) {
            case 0:
                // 当点击了首页tab时，改变控件的图片和文字颜色
                ImageButton ib_tab_bottom_home = (ImageButton) mTabBtnHome.findViewById(R.id.ib_tab_bottom_home);
                TextView tv_tab_bottom_home = (TextView) mTabBtnHome.findViewById(R.id.tv_tab_bottom_home);
                ib_tab_bottom_home.setImageResource(R.drawable.home1);
                tv_tab_bottom_home.setTextColor(getResources().getColor(R.color.bottomColor));

                // On first selection the fragment is added with its tag, so later tag lookups find
                // it.
                if (homeFragment == null) {
                    // 如果fragment为空，则创建一个并添加到界面上
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.id_content, homeFragment, "home");
                } else {
                    // 如果fragment不为空，则直接将它显示出来
                    transaction.show(homeFragment);
                }
                break;
            case 1:
                // 当点击了流水tab时，改变控件的图片和文字颜色
                ImageButton ib_tab_bottom_list = (ImageButton) mTabBtnList.findViewById(R.id.ib_tab_bottom_list);
                TextView tv_tab_bottom_list = (TextView) mTabBtnList.findViewById(R.id.tv_tab_bottom_list);
                ib_tab_bottom_list.setImageResource(R.drawable.liushui1);
                tv_tab_bottom_list.setTextColor(getResources().getColor(R.color.bottomColor));

                if (listFragment == null) {
                    // 如果fragment为空，则创建一个并添加到界面上
                    listFragment = new ListFragment();
                    transaction.add(R.id.id_content, listFragment, "list");
                } else {
                    // 如果fragment不为空，则直接将它显示出来
                    transaction.show(listFragment);
                }
                break;
            case 2:
                // 当点击了我的tab时，改变控件的图片和文字颜色
                ImageButton ib_tab_bottom_me = (ImageButton) mTabBtnMe.findViewById(R.id.ib_tab_bottom_me);
                TextView tv_tab_bottom_me = (TextView) mTabBtnMe.findViewById(R.id.tv_tab_bottom_me);
                ib_tab_bottom_me.setImageResource(R.drawable.me1);
                tv_tab_bottom_me.setTextColor(getResources().getColor(R.color.bottomColor));

                if (meFragment == null) {
                    // 如果fragment为空，则创建一个并添加到界面上
                    meFragment = new MeFragment();
                    transaction.add(R.id.id_content, meFragment, "me");
                } else {
                    // 如果fragment不为空，则直接将它显示出来
                    transaction.show(meFragment);
                }
                break;
        }
        // commit schedules the changes to run on the main thread; it does not apply them at once.
        transaction.commit();
    }

    /**
     * Puts the "2" images and bottomColor2 on all three tabs. setTabSelection then applies the "1"
     * image and bottomColor to the selected tab only.
     */
    private void resetBtn() {
        ImageButton ib_tab_bottom_home = (ImageButton) mTabBtnHome.findViewById(R.id.ib_tab_bottom_home);
        TextView tv_tab_bottom_home = (TextView) mTabBtnHome.findViewById(R.id.tv_tab_bottom_home);
        ib_tab_bottom_home.setImageResource(R.drawable.home2);
        tv_tab_bottom_home.setTextColor(getResources().getColor(R.color.bottomColor2));

        ImageButton ib_tab_bottom_list = (ImageButton) mTabBtnList.findViewById(R.id.ib_tab_bottom_list);
        TextView tv_tab_bottom_list = (TextView) mTabBtnList.findViewById(R.id.tv_tab_bottom_list);
        ib_tab_bottom_list.setImageResource(R.drawable.liushui2);
        tv_tab_bottom_list.setTextColor(getResources().getColor(R.color.bottomColor2));

        ImageButton ib_tab_bottom_me = (ImageButton) mTabBtnMe.findViewById(R.id.ib_tab_bottom_me);
        TextView tv_tab_bottom_me = (TextView) mTabBtnMe.findViewById(R.id.tv_tab_bottom_me);
        ib_tab_bottom_me.setImageResource(R.drawable.me2);
        tv_tab_bottom_me.setTextColor(getResources().getColor(R.color.bottomColor2));
    }

    /**
     * 将所有的Fragment都置为隐藏状态。
     *
     * @param transaction 用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        // Tabs that were never opened have no fragment yet, so there is nothing to hide.
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (listFragment != null) {
            transaction.hide(listFragment);
        }
        if (meFragment != null) {
            transaction.hide(meFragment);
        }
    }

    /**
     * Time of the last back press that showed the hint. Starting at 0 means the first press always
     * shows the hint.
     */
    private long mExitTime = 0;//创建long型变量，初始值为0。

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at time t gives t - 0 > 2000, so the hint shows and t is stored. A
            // second press at t + 1500 gives 1500, which is not above 2000, so the screen leaves.
            // A press at t + 2500 instead shows the hint again and restarts the window.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {//如果两次按键时间间隔大于2000毫秒，则不退出
                ToastUtils.show(this, "再按一次退出");
                // 将系统当前的时间赋值给exitTime
                mExitTime = System.currentTimeMillis();
            } else {
                // The base onBackPressed sets RESULT_CANCELED before the default back handling
                // finishes the screen.
                onBackPressed();
            }
            // Consuming the event keeps the system's own back handling from running on the first
            // press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cleared on every destroy, whether caused by back presses or by the system;
        // SignInActivity sets it true just before opening this screen.
        ParamsUtil.setBoolean("login_status", false);
        super.onDestroy();
    }
}
