/*
 * Drives the activation and purchase flows of AntiVirusMain under Robolectric, then checks the
 * "jallaren" preferences and the main screen. Each test either starts the local server with
 * startServer or points every server at a dead port with serverDown. It then answers the
 * activation prompt and follows each newly started screen with next(). The keys date, usertype and
 * isexpired carry the account state from one screen to the next, and also into main activities
 * that are built afresh later.
 */
package com.jallaren.antivirussc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaren.antivirussc.buy.Buy;
import com.jallaren.antivirussc.buy.BuyGameCard;
import com.jallaren.antivirussc15.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivationBuyTest extends AppTestBase {


    /**
     * Builds a fresh row view from the adapter, not the one on screen, and returns its title
     * colour. The tests read WHITE as an enabled row and GRAY as a disabled one, the same rule
     * AppStart.describe uses.
     */
    private static int titleColor(AntiVirusMain main, int position) {
        ListView list = (ListView) main.findViewById(R.id.antivirus_main_listview);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.antivirus_main_item_title))
                .getCurrentTextColor();
    }

    /**
     * A user with no stored date sees the activation tip once the looper has idled, so asserting
     * it here makes every caller start from that prompt.
     */
    private static AntiVirusMain mainWithPrompt() {
        AntiVirusMain main = Robolectric.buildActivity(AntiVirusMain.class).setup().get();
        idle();
        assertEquals(str(R.string.text_activate_tip), alertMessage());
        return main;
    }

    @Test
    public void activationIsRefusedAndLeadsToTheGameCard() throws Exception {
        startServer();
        AntiVirusMain main = mainWithPrompt();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(BuyGameCard.class);
        // The activation reply arrives off the main thread, so the test polls until the refused
        // activation has stored date "1".
        waitFor(() -> "1".equals(prefs("jallaren").getString("date", "")));
        assertEquals("1", prefs("jallaren").getString("usertype", ""));
        assertEquals("Y", prefs("jallaren").getString("isexpired", ""));
        waitFor(() -> str(R.string.text_user_outdate_tip).equals(
                ((TextView) main.findViewById(R.id.antivirus_main_valid)).getText().toString()));
        // Once the account is expired, row 0 is drawn grey.
        assertEquals(Color.GRAY, titleColor(main, 0));
    }

    @Test
    public void activationWithTheServerDownShowsTheErrorAndStoresNothing() throws Exception {
        serverDown();
        mainWithPrompt();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForAlert(str(R.string.SEND_RECEIVE_ERROR));
        assertEquals("", prefs("jallaren").getString("date", ""));
        // A null default tells an absent key apart from a stored empty string.
        assertEquals(null, prefs("jallaren").getString("isexpired", null));
    }

    @Test
    public void expiredUserIsOfferedBuyAndPaysWithAGameCard() throws Exception {
        startServer();
        // Seeds the expired state the first test ends in, so this test starts without an
        // activation round trip.
        prefs("jallaren").edit().putString("date", "1").putString("usertype", "1").putString("isexpired", "Y").commit();
        AntiVirusMain main = Robolectric.buildActivity(AntiVirusMain.class).setup().get();
        clickRow(main, R.id.antivirus_main_listview, 0);
        assertEquals(str(R.string.text_user_outdate_tip), alertMessage());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Buy buy = next(Buy.class);
        // The user-id line is expected to be formatted with the literal text null.
        assertEquals(str(R.string.text_userid, "null"), ((TextView) buy.findViewById(R.id.buy_user)).getText().toString());
        clickRow(buy, R.id.buy_listview, 0);
        BuyGameCard card = next(BuyGameCard.class);

        card.findViewById(R.id.buy_gamecard_ok).performClick();
        // OK with an empty card field only brings up the prompt to enter a card number.
        assertEquals(str(R.string.text_input_gamecard_number), alertMessage());

        ((EditText) card.findViewById(R.id.buy_gamecard_card)).setText("CARD-UNKNOWN");
        card.findViewById(R.id.buy_gamecard_ok).performClick();
        // An unknown card fails and leaves the account expired.
        waitForAlert(str(R.string.text_gamecard_fail));
        assertEquals("Y", prefs("jallaren").getString("isexpired", ""));

        // Registers this card with the server as paid, so the next submission succeeds.
        server.markCardPaid("CARD-PAID-42");
        ((EditText) card.findViewById(R.id.buy_gamecard_card)).setText("CARD-PAID-42");
        card.findViewById(R.id.buy_gamecard_ok).performClick();
        waitForAlert(str(R.string.text_gamecard_succ));
        String date = prefs("jallaren").getString("date", "");
        assertEquals("2", prefs("jallaren").getString("usertype", ""));

        // A newly built main activity reads the preferences again, so both rows must now be white
        // and the validity line must show the stored date.
        main = Robolectric.buildActivity(AntiVirusMain.class).setup().get();
        assertEquals(Color.WHITE, titleColor(main, 0));
        assertEquals(Color.WHITE, titleColor(main, 1));
        assertEquals(str(R.string.text_user_valid_tip, date),
                ((TextView) main.findViewById(R.id.antivirus_main_valid)).getText().toString());
        // assertNotNull fails unless the date is four, two and two digits joined by hyphens,
        // because the ternary yields null on any other shape.
        assertNotNull(date.matches("\\d{4}-\\d{2}-\\d{2}") ? date : null);
    }
}
