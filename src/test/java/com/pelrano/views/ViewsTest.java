package com.pelrano.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrano.R;
import com.pelrano.activity.OrgTitleClickListener;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Organization;
import com.pelrano.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewsTest {

    private final StringBuilder calls = new StringBuilder();

    private Activity newActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        return activity;
    }

    private PopupWindow latestPopup() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static Organization org(long id, String name) {
        Organization org = new Organization();
        org.setId(id);
        org.setName(name);
        return org;
    }

    @Test
    public void orgSelectorListsStoredOrganizationsAndHandsPickToListener() {
        DBHelper.init(RuntimeEnvironment.getApplication());
        DBHelper.onLogout();
        DBHelper.clear(Organization.class);
        DBHelper.save(org(42, "Lincoln High"));
        DBHelper.save(org(43, "Central Middle"));
        User user = new User();
        user.setId(7);
        user.setCurrentOrgId(42);
        DBHelper.save(user);

        Activity activity = newActivity();
        StopitOrgSelector selector = new StopitOrgSelector(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(selector);
        selector.setTitleActive(new OrgTitleClickListener() {
            @Override
            public void onTitleClicked() {
                calls.append("title;");
            }

            @Override
            public void changeOrganization(long orgId) {
                calls.append("org ").append(orgId).append(';');
            }
        });
        assertEquals("Lincoln High", selector.getText().toString());

        selector.performClick();
        PopupWindow popup = latestPopup();
        RecyclerView list = (RecyclerView) popup.getContentView();
        assertEquals(2, list.getChildCount());
        assertEquals("Add an organization", ((TextView) list.getChildAt(0).findViewById(R.id.org_selector_title)).getText().toString());
        assertEquals("Central Middle", ((TextView) list.getChildAt(1).findViewById(R.id.org_selector_title)).getText().toString());

        list.getChildAt(1).performClick();
        assertFalse(popup.isShowing());
        selector.performClick();
        ((RecyclerView) latestPopup().getContentView()).getChildAt(0).performClick();
        assertEquals("title;org 43;title;org 0;", calls.toString());
    }

    @Test
    public void optionsPopupHandsBackChosenActionOrCancel() {
        OptionsPopup popup = new OptionsPopup(newActivity());
        popup.setOnOptionsPopupChoiceListener(new OptionsPopup.OnOptionsPopupChoiceListener() {
            @Override
            public void handleOptionsPopupChoice(OptionsPopup optionsPopup, int choice) {
                calls.append(optionsPopup.getTag()).append(' ').append(choice).append(';');
            }

            @Override
            public void handleOptionsPopupCancel() {
                calls.append("cancel;");
            }
        });
        popup.setTag("incident");

        popup.show();
        PopupWindow window = latestPopup();
        window.getContentView().findViewById(R.id.options_popup_pick_video).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(window.isShowing());
        assertFalse(popup.isVisible());

        popup.show();
        latestPopup().getContentView().findViewById(R.id.options_popup_take_photo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        popup.show();
        latestPopup().getContentView().findViewById(R.id.options_popup_cancel_button).performClick();
        assertEquals("incident " + Constants.OPTIONS_POPUP_ACTION_PICK_VIDEO + ";incident "
                + Constants.OPTIONS_POPUP_ACTION_TAKE_PHOTO + ";cancel;", calls.toString());
    }

    @Test
    public void progressRowShowsShareDone() {
        StopitProgressItem item = new StopitProgressItem(newActivity());
        item.setFileName("incident_1.jpg");
        assertTrue(item.isEqual("incident_1.jpg"));
        assertFalse(item.isEqual("incident_2.jpg"));

        item.setProgress(250, 1000);
        assertEquals("25%", ((TextView) item.findViewById(R.id.progress_item_percent)).getText().toString());
        assertEquals(25, ((ProgressBar) item.findViewById(R.id.progress_item_bar)).getProgress());
        item.setProgress(1000, 1000);
        assertEquals("100%", ((TextView) item.findViewById(R.id.progress_item_percent)).getText().toString());
    }
}
