/*
 * Checks the gift flow tied to targets. A gift is offered when a target is added, and the main
 * screen's gift icon follows the target's daily record. A finished gift is claimed through
 * GiftGetDlg, which sends a delivery to the server. My gifts merges local and server entries, and
 * GiftActivity builds a user's own reward with a compressed camera photo. Targets and habits are
 * seeded with ServerRule's storedTarget and storedHabit, gift offers with LocalData.saveGiftInfo.
 * Results are read back from LocalData, SPUtils, GiftUtil and the server's delivery list, with
 * waitFor awaiting asynchronous work before dialogs or icons are checked.
 */
package com.melsavio.grow;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.melsavio.grow.data.bean.GiftBean;
import com.melsavio.grow.data.bean.GiftDeliveryBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.data.bean.TargetGiftBean;
import com.melsavio.grow.fragment.GiftDeliveruFragment;
import com.melsavio.grow.fragment.GiftEditFrgmt;
import com.melsavio.grow.fragment.GiftEmptyFrgmt;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.GiftUtil;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.LocalData;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.widget.GiftDialog;
import com.melsavio.grow.widget.GiftGetDlg;
import com.melsavio.grow.widget.TargetGiftDialog;
import com.melsavio.updateconfig.SDKConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import static com.melsavio.grow.ServerRule.storedHabit;
import static com.melsavio.grow.ServerRule.storedTarget;
import static com.melsavio.grow.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {
    /**
     * Provides the server for each test along with the storedTarget, storedHabit and waitFor
     * helpers used throughout.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    /**
     * Adding a target that has a habit makes a GiftDialog introducing gift 1 appear. The target is
     * recorded as the gift target, and the gift id is saved under key_gift_id.
     */
    @Test
    public void giftOfferedAfterTargetAddedAndShownOnItsPage() {
        TargetBean target = storedTarget(101, "Read", 3);
        storedHabit(1001, target, "Habit1001", 1, 1, 1, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.recreate(main.get(), MainActivity.INTENT_TYPE_ADD, target);
        // recreate starts an activity instead of changing this one. Feeding that intent back to
        // the same controller makes this instance handle the add.
        main.newIntent(shadowOf(main.get()).getNextStartedActivity());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog);
        assertEquals(101, LocalData.getGiftTarget());
        assertEquals(1, SPUtils.getInstance().getInt("key_gift_id", 0));
        assertTitle(R.string.gift_title_intro);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.iv_icon).getVisibility());

        // Once the gift is running, the icon turns green and the tv_gift label is hidden.
        waitFor(() -> icon(main.get()) == R.drawable.gift_green);
        assertEquals(View.GONE, main.get().findViewById(R.id.tv_gift).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the icon reopens the intro dialog; its OK opens the gift's details page on the
        // configured host.
        main.get().findViewById(R.id.iv_gift).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTitle(R.string.gift_title_intro);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Intent details = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals(SDKConfig.getsInstance().getHOST() + "/gift/1", details.getDataString());
    }

    /**
     * Runs two targets in turn. The first, whose habit missed a past day, shows the failure dialog
     * and clears the gift. The second, whose habit has all 21 days checked, shows success and the
     * finish icon.
     */
    @Test
    public void giftIconFollowsTheStreak() {
        // a past day missed: the run is interrupted and the gift cleared
        storedHabit(1002, giftTarget(102, 3), "Habit1002", 1, 0, 1, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog);
        assertTitle(R.string.gift_title_fail);
        assertFalse(LocalData.haveGiftTarget());
        // icon gives 0 when the icon has no drawable, as after the failure.
        assertEquals(0, icon(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_gift).getVisibility());

        // 21 checked days: complete, and the icon offers the claim
        DataUtil.removeTarget(102);
        storedHabit(1003, giftTarget(103, 20), "Habit1003", allDays());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // page is an effectively final copy of main, so the waitFor lambda can capture it.
        MainActivity page = main;
        waitFor(() -> icon(page) == R.drawable.gift_finish);
        assertTitle(R.string.gift_title_success);
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.iv_gift).performClick();
        assertTitle(R.string.gift_title_success);
        // The finished gift is kept in the local gift list under its target id.
        assertEquals(103, LocalData.getGiftList().get(0).targetId);
    }

    /**
     * Starts from the success dialog's OK, which opens the claim dialog listing two gift types.
     * Tapping the second switches the info text. A valid phone and address submit the delivery,
     * clear the local gift state and open the My gifts page. The server then holds one delivery
     * with the chosen name, phone and target title.
     */
    @Test
    public void claimSendsTheDeliveryAndOpensMyGifts() {
        storedHabit(1004, giftTarget(104, 20), "Habit1004", allDays());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Dialog claim = ShadowDialog.getLatestDialog();
        assertTrue(claim instanceof GiftGetDlg);
        RecyclerView types = claim.findViewById(R.id.gift_list);
        // Two rows appear once the gift types load; the first is selected at the start, so its
        // info text shows.
        waitFor(() -> types.getChildCount() == 2);
        assertEquals("For children from 3 to 6.", text(claim, R.id.tv_info));
        types.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("A5, 100 pages.", text(claim, R.id.tv_info));
        ((EditText) claim.findViewById(R.id.et_phone)).setText("13812345678");
        ((EditText) claim.findViewById(R.id.et_addr)).setText("1 Garden Road");
        claim.findViewById(R.id.tv_right).performClick();
        waitFor(() -> !claim.isShowing());
        assertFalse(LocalData.haveGiftTarget());
        assertNull(LocalData.getGiftList());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ManagerInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.string.gift_my, next.getIntExtra("Title", 0));

        // Reads back the deliveries the server stored, parsed as a list through a TypeToken.
        List<GiftDeliveryBean> sent = HttpService.getInstance().request(RequestUtil.getGiftDelivery(),
                new TypeToken<List<GiftDeliveryBean>>() {
                }.getType());
        assertEquals(1, sent.size());
        assertEquals("Notebook", sent.get(0).name);
        assertEquals("13812345678", sent.get(0).mobile);
        assertEquals("Read", sent.get(0).target_title);
    }

    @Test
    public void claimChecksItsInputAndShowsTheServerRefusal() {
        giftTarget(105, 20);
        // Builds the claim dialog directly on a plain activity, with target 105's delivery bean,
        // so no main screen is involved.
        GiftGetDlg claim = GiftGetDlg.creat(Robolectric.buildActivity(Activity.class).setup().get())
                .setTargetId(105).setGiftId(1).setGiftDelivery(LocalData.creatGiftDeliveryBean(105));
        claim.show();
        EditText phone = claim.findViewById(R.id.et_phone);
        EditText addr = claim.findViewById(R.id.et_addr);
        View ok = claim.findViewById(R.id.tv_right);
        String[][] cases = {
                {"", "1 Garden Road", "Please enter your phone number and address."},
                {"13812345678", "", "Please enter your phone number and address."},
                {"12345678901", "1 Garden Road", "Please enter a valid mobile number."},
        };
        // Each case leaves a field empty or gives a number the dialog rejects. Each is refused
        // with a toast, and the submit button stays enabled.
        for (String[] c : cases) {
            phone.setText(c[0]);
            addr.setText(c[1]);
            ok.performClick();
            // The phone value is the assertion message, naming the failing case.
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(ok.isEnabled());
        }
        // the checks send nothing; a gift the server does not know is refused with its code
        claim.setGiftId(7);
        phone.setText("15912345678");
        addr.setText("1 Garden Road");
        ok.performClick();
        // Submit disables the button while the request runs. The refusal enables it again, and the
        // dialog stays open with the gift target kept.
        assertFalse(ok.isEnabled());
        waitFor(ok::isEnabled);
        assertEquals("Could not submit: gift_not_found", ShadowToast.getTextOfLatestToast());
        assertTrue(claim.isShowing());
        assertEquals(105, LocalData.getGiftTarget());
        // The server's delivery list is still empty after the refusal.
        assertTrue(HttpService.getInstance().<List<GiftDeliveryBean>>request(RequestUtil.getGiftDelivery(),
                new TypeToken<List<GiftDeliveryBean>>() {
                }.getType()).isEmpty());
    }

    /**
     * Shows two entries: the local one from saveGetGiftInfo and the server one from
     * setGiftOwnerInfo. The local row asks for a delivery address and opens the claim dialog when
     * tapped. The server row shows phone and status and opens no claim dialog.
     */
    @Test
    public void myGiftsListsLocalAndServerGifts() {
        giftTarget(106, 20);
        LocalData.saveGetGiftInfo(106);
        GiftDeliveryBean local = LocalData.creatGiftDeliveryBean(106);
        // Records the gift owner on the server using the local bean's dates; a null reply fails
        // the test.
        assertTrue(HttpService.getInstance().request(RequestUtil.setGiftOwnerInfo(1, 106, "Read", local.begin_date,
                local.end_date, "13812345678", "1 Garden Road", 0), GiftGetDlg.GiftOwnerBean.class) != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(R.id.nav_gift, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ManagerInfoActivity info = Robolectric.buildActivity(ManagerInfoActivity.class, intent).setup().get();
        assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.manager_container) instanceof GiftDeliveruFragment);
        RecyclerView rv = info.findViewById(R.id.rv);
        waitFor(() -> rv.getChildCount() == 2);
        assertEquals("Read: 21 days done", text(rv.getChildAt(0), R.id.tv_name));
        assertEquals("Tap to enter where to send it", text(rv.getChildAt(0), R.id.tv_delivery));
        assertEquals("Phone: 13812345678", text(rv.getChildAt(1), R.id.tv_phone));
        assertEquals("Waiting for shipment", text(rv.getChildAt(1), R.id.tv_delivery));
        rv.getChildAt(1).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof GiftGetDlg);
        rv.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GiftGetDlg);
        // a view made again lists each gift once
        Fragment list = info.getSupportFragmentManager().findFragmentById(R.id.manager_container);
        // Detaching and attaching the fragment rebuilds its view and loads again. The wait accepts
        // two or more items, then requires exactly two, so a reload that appended to the old items
        // would fail.
        info.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        info.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        RecyclerView again = info.findViewById(R.id.rv);
        waitFor(() -> again.getAdapter().getItemCount() >= 2);
        assertEquals(2, again.getAdapter().getItemCount());
    }

    /**
     * Makes an own reward in GiftActivity. Add switches the empty fragment to the edit form, then
     * a reward option, a description, one extra day and a camera photo are set before OK. The
     * stored TargetGiftBean keeps a compressed copy of the image in the app's target_gift folder
     * and survives a Parcel round trip. It shows in TargetGiftDialog, and a new GiftActivity for
     * the target opens in edit mode with the saved text.
     */
    @Test
    public void ownRewardIsNamedWithAPhotoAndStored() throws Exception {
        TargetBean target = storedTarget(107, "Read", 2);
        shadowOf(App.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // one storage root holds the shared Pictures folder, as on a device
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Intent start = new Intent(App.get(), GiftActivity.class).putExtra(GiftActivity.TARGET_INFO, target);
        GiftActivity gift = Robolectric.buildActivity(GiftActivity.class, start).setup().get();
        assertTrue(gift.mFragment instanceof GiftEmptyFrgmt);
        gift.findViewById(R.id.git_add_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(gift.mFragment instanceof GiftEditFrgmt);

        gift.findViewById(R.id.gift2).performClick();
        ((EditText) gift.findViewById(R.id.gift_et)).setText("A cinema ticket");
        gift.findViewById(R.id.day_plus).performClick();
        gift.findViewById(R.id.img_add_btn).performClick();
        Intent picker = shadowOf(gift).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The chooser's first initial intent is the camera capture, whose EXTRA_OUTPUT is the URI
        // the app reads the photo from.
        Intent camera = (Intent) picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = photo();
        // The FileProvider behind that URI must be created before the content resolver can open it
        // for writing. The noisy PNG is then copied there as if the camera had taken it.
        Robolectric.buildContentProvider(FileProvider.class).create(gift.getPackageManager()
                .resolveContentProvider("com.melsavio.grow.fileprovider", PackageManager.GET_META_DATA));
        try (OutputStream out = gift.getContentResolver().openOutputStream(
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // Returning RESULT_OK for the chooser makes the activity process the photo; the delete
        // button appears once the image is loaded.
        shadowOf(gift).receiveResult(picker, Activity.RESULT_OK, null);
        waitFor(() -> gift.findViewById(R.id.gift_img_del).getVisibility() == View.VISIBLE);
        gift.findViewById(R.id.dlg_ok).performClick();
        assertTrue(gift.isFinishing());

        TargetGiftBean stored = GiftUtil.getGift(107);
        assertEquals("A cinema ticket", stored.describe);
        // cardDate is set only to check that writeToParcel and CREATOR carry it through.
        stored.cardDate = "0101";
        Parcel parcel = Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("0101", TargetGiftBean.CREATOR.createFromParcel(parcel).cardDate);
        assertEquals(1, stored.type);
        assertEquals(4, stored.remainDay);
        File kept = new File(stored.imgPath);
        assertEquals(gift.getExternalFilesDir("target_gift"), kept.getParentFile());
        // The kept file is non-empty and smaller than the original, so it was compressed rather
        // than copied.
        assertTrue(kept.length() > 0 && kept.length() < photo.length());

        TargetGiftDialog.showGift(gift, stored);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("You made it, here is your reward!", text(shown, R.id.tv_title));
        assertEquals("A cinema ticket", text(shown, R.id.tv_describe));

        // The same start intent again: with a reward stored for target 107, the activity opens
        // straight into the edit form.
        GiftActivity again = Robolectric.buildActivity(GiftActivity.class, start).setup().get();
        assertTrue(again.mFragment instanceof GiftEditFrgmt);
        assertEquals("A cinema ticket", text(again.findViewById(android.R.id.content), R.id.gift_et));
    }

    /** A target whose gift the server offered earlier. */
    private static TargetBean giftTarget(int id, int daysAgo) {
        // Saves gift offer 1 for the target id, with its image on the configured host, then stores
        // the target through storedTarget with daysAgo.
        GiftBean gift = new GiftBean();
        gift.id = 1;
        gift.img_url = SDKConfig.getsInstance().getHOST() + "/img/gift_1.png";
        gift.h5_id = "1";
        LocalData.saveGiftInfo(id, gift);
        return storedTarget(id, "Read", daysAgo);
    }

    private static int[] allDays() {
        // Twenty-one ones, used as the habit's record for a fully checked run.
        int[] all = new int[21];
        Arrays.fill(all, 1);
        return all;
    }

    /** A noisy 1600x1200 picture, well over the 100 KB that Luban copies unchanged. */
    private static File photo() throws Exception {
        BufferedImage img = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same pixels on each run, and random RGB values keep the PNG hard
        // to compress and so large.
        Random random = new Random(1);
        img.setRGB(0, 0, 1600, 1200, random.ints(1600 * 1200).toArray(), 0, 1600);
        File file = new File(App.get().getCacheDir(), "photo.png");
        ImageIO.write(img, "png", file);
        return file;
    }

    private static void assertTitle(int resId) {
        assertEquals(App.get().getString(resId), text(ShadowDialog.getLatestDialog(), R.id.tv_title));
    }

    /**
     * Returns the resource id the gift icon's drawable was made from, or 0 when there is no icon
     * view or no drawable.
     */
    private static int icon(Activity activity) {
        ImageView iv = activity.findViewById(R.id.iv_gift);
        return iv == null || iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Same lookup as the dialog overload, for a view such as a list row or the content root.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
