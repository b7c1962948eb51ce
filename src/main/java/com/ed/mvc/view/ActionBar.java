/*
 * A title-bar view that inflates its layout into itself and keeps the child views in an
 * ActionHolder. The host switches its look per tab through setTabType, which sets the title, the
 * visible icons and their clicks. On the NEAR tab the first right icon opens a dropdown popup that
 * is built on first use and reused afterwards. The home button asks the hosting MainActivity to
 * open its left menu.
 */
package com.ed.mvc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsarex.config.LogFile;
import com.galsarex.part.MainActivity;
import com.ed.mvc.tool.MathTool;
import com.ed.mvc.type.TabType;

import galsarex.com.eddate.R;

public class ActionBar extends FrameLayout {

    private Context mContext;
    /**
     * References to the inflated child views, looked up once in init. getActionHolder hands out
     * this same holder, so callers can change these views directly.
     */
    public class ActionHolder {
        public ImageView iv_right_2;
        public ImageView iv_right_1;
        public Button btn_home;
        public ImageView iv_windows_icon;
        public TextView  tv_window_title;
    }

    private ActionHolder actionHolder;
    /**
     * Null until the first click on the NEAR icon; after that the same popup is shown again on
     * each click.
     */
    private PopupWindow nearSubMenu;
    private TabType tabType = TabType.NEAR;

    public ActionBar(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    /**
     * Both constructors call this, so the holder is filled before any other method runs. Inflating
     * with this as the root attaches the layout's views to this FrameLayout, so the lookups search
     * those children.
     */
    void init(){
        actionHolder = new ActionHolder();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.z_view_actionbar, this);

        actionHolder.tv_window_title = (TextView) view.findViewById(R.id.tv_window_title);
        actionHolder.iv_windows_icon = (ImageView) view.findViewById(R.id.iv_windows_icon);
        actionHolder.btn_home = (Button) view.findViewById(R.id.btn_home);
        actionHolder.iv_right_2     = (ImageView) view.findViewById(R.id.iv_right_2);
        actionHolder.iv_right_1     = (ImageView) view.findViewById(R.id.iv_right_1);

        // The listener casts the context to MainActivity, so the view must be created with that
        // activity as its context.
        actionHolder.btn_home.setOnClickListener(homeClick);
        return;
    }

    public ActionHolder getActionHolder(){
        return actionHolder;
    }

    /**
     * Only logs; the key and touch results are the default FrameLayout ones.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogFile.d("ethan", "ActionBar onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogFile.d("ethan", "ActionBar onTouchEvent");
        return super.onTouchEvent(event);
    }

    /**
     * Both right-icon listeners are cleared first so a handler from the previous tab does not
     * carry over; only NEAR sets one again. A null type matches no branch, which leaves the views
     * as they were but with no click handlers. MURMUR is the only tab that shows the window icon,
     * and MESSAGE hides both right icons.
     */
    public void setTabType(TabType type) {
        actionHolder.iv_right_1.setOnClickListener(null);
        actionHolder.iv_right_2.setOnClickListener(null);
        if (type == TabType.NEAR) {
            actionHolder.iv_right_1.setVisibility(VISIBLE);
            actionHolder.iv_right_2.setVisibility(GONE);
            actionHolder.iv_windows_icon.setVisibility(GONE);
            actionHolder.tv_window_title.setText(mContext.getString(R.string.ezdating_string00000012));
            actionHolder.iv_right_1.setImageResource(R.drawable.title_icon_2);
            actionHolder.iv_right_1.setOnClickListener(nearSubMenuClick);
        }
        else if (type == TabType.INTEREST){
            actionHolder.iv_right_1.setVisibility(VISIBLE);
            actionHolder.iv_right_2.setVisibility(GONE);
            actionHolder.iv_windows_icon.setVisibility(GONE);
            actionHolder.tv_window_title.setText(mContext.getString(R.string.ezdating_string00000108));
            actionHolder.iv_right_1.setImageResource(R.drawable.title_icon_4);
        }
        else if (type == TabType.MESSAGE){
            actionHolder.iv_right_1.setVisibility(GONE);
            actionHolder.iv_right_2.setVisibility(GONE);
            actionHolder.iv_windows_icon.setVisibility(GONE);
            actionHolder.tv_window_title.setText("galsarex_error00000207");
        }
        else if (type == TabType.DATE){
            actionHolder.iv_right_1.setVisibility(VISIBLE);
            actionHolder.iv_right_2.setVisibility(GONE);
            actionHolder.iv_windows_icon.setVisibility(GONE);
            actionHolder.tv_window_title.setText("galsarex_error00000447");
            actionHolder.iv_right_1.setImageResource(R.drawable.title_icon_4);
        }
        else if (type == TabType.MURMUR){
            actionHolder.iv_right_1.setVisibility(VISIBLE);
            actionHolder.iv_right_2.setVisibility(GONE);
            actionHolder.tv_window_title.setText("galsarex_error00001039");
            actionHolder.iv_windows_icon.setVisibility(VISIBLE);
            actionHolder.iv_windows_icon.setImageResource(R.drawable.title_icon_5);
            actionHolder.iv_right_1.setImageResource(R.drawable.title_icon_7);
        }
        return;
    }

    /**
     * The first click builds the popup from its own layout, sized to its content and focusable,
     * with outside touches enabled so touching elsewhere closes it.
     */
    View.OnClickListener nearSubMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogFile.d("ethan" , "nearSubMenuClick");
            if (nearSubMenu == null){
                LayoutInflater layoutInflater  = LayoutInflater.from(mContext);
                View popupView = layoutInflater.inflate(R.layout.z_view_nearby_submenu, null);
                nearSubMenu =  new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                nearSubMenu.setOutsideTouchable(true);
                nearSubMenu.setFocusable(true);
            }
            // Drops the popup below the tapped icon, shifted left by the pixel value of 10 dp. If
            // the conversion yields 20.5, the int cast gives 20 before the sign flip, so the x
            // offset is -20.
            nearSubMenu.showAsDropDown(v, (int) MathTool.convertDpToPixel(10.0F, mContext)*(-1), 0);
        }
    };

    View.OnClickListener homeClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)mContext).OpenLeftMenu();
        }
    };
}
