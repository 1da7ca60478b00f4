/*
 * Launches AntiVirusMain the way a new user would, with the local server running. It prints a text
 * description of the main screen and writes a 480x800 PNG of the screen and any open dialog to
 * target/start-screen.png. describe is public and static, so other code can use it to report
 * screen state.
 */
package com.jallaren.antivirussc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaren.antivirussc15.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start: launches AntiVirusMain under Robolectric as a new user would, against the stand-in
 * server, prints what the screen shows and saves a screenshot to target/start-screen.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block, even when launching or rendering throws.
        StandInServer server = StandIn.start();
        try {
            AntiVirusMain main = Robolectric.buildActivity(AntiVirusMain.class).setup().get();
            // Idling lets the activation prompt appear before the screen is described and drawn.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(describe(main));
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            // The main window is drawn at exactly 480 by 800.
            draw(main.getWindow().getDecorView(), canvas, 480, View.MeasureSpec.EXACTLY);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // The canvas is shifted so the dialog is drawn at an offset of 40 by 250 over the
                // screen, 400 wide and at most 800 high.
                canvas.translate(40, 250);
                draw(dialog.getWindow().getDecorView(), canvas, 400, View.MeasureSpec.AT_MOST);
            }
            File png = new File("target/start-screen.png");
            FileOutputStream out = new FileOutputStream(png);
            // The PNG format is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            StandIn.stop(server);
        }
    }

    /** The validity line, each list row with its look and note, and any dialog. */
    public static String describe(AntiVirusMain main) {
        StringBuilder sb = new StringBuilder("== ").append(main.getString(R.string.label_jallaren_antivirus)).append('\n');
        sb.append("validity: ").append(((TextView) main.findViewById(R.id.antivirus_main_valid)).getText()).append('\n');
        ListView list = (ListView) main.findViewById(R.id.antivirus_main_listview);
        // For each row it prints the title, enabled when the title is WHITE and disabled
        // otherwise, the description, the note only when visible, and the icon's resource entry
        // name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.antivirus_main_item_title);
            TextView note = (TextView) row.findViewById(R.id.antivirus_main_item_note);
            ImageView icon = (ImageView) row.findViewById(R.id.antivirus_main_item_icon);
            sb.append("row ").append(i).append(": ").append(title.getText())
                    .append(title.getCurrentTextColor() == android.graphics.Color.WHITE ? " [enabled]" : " [disabled]")
                    .append(" - ").append(((TextView) row.findViewById(R.id.antivirus_main_item_desc)).getText())
                    .append(note.getVisibility() == View.VISIBLE ? note.getText() : "")
                    .append(" icon=").append(main.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()))
                    .append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is reported, with its positive and negative buttons listed
        // when they exist and are visible.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            sb.append("dialog: ").append(shadowOf(alert).getTitle()).append(": ").append(shadowOf(alert).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button b = alert.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) {
                    sb.append(" [").append(b.getText()).append(']');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static void draw(View view, Canvas canvas, int width, int heightMode) {
        // A view that is never measured and laid out has no size and draws nothing. The width is
        // always exact, and the height follows the mode the caller passes.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, heightMode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
    }
}
