package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing a Reel (or a magnet) to the app: ShareReelActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareReelTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void standIn() throws Exception { StandIns.web(); }

    private static Activity share(String text) {
        // setup() takes the activity through create, start and resume, so the shared text is
        // handled before the activity is returned.
        return Robolectric.buildActivity(ShareReelActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get();
    }

    private static View shown(Activity activity, String text) throws Exception {
        // Searches the activity's content root for the text through AccountTest.await and returns
        // the matching view, which a test can then click.
        return AccountTest.await(activity.findViewById(android.R.id.content), text);
    }

    /**
     * The "[]" default keeps the contains() checks working, and failing, when nothing has been
     * saved yet.
     */
    private String favorites() { return Profiles.store(app, "catalog-favorites").getString("items", "[]"); }

    @Test public void oneMatchIsAddedToFavouritesThenIsAlreadyThere() throws Exception {
        Accounts.signIn(app);
        // The link sits inside other text and carries a query parameter; the second share uses the
        // www host and a trailing slash, and the "already there" reply shows both forms resolve to
        // the same film.
        shown(share("Смотри https://instagram.com/reel/BeaverDam01?igsh=abc"), "Добавлено в избранное: Бобровая плотина");
        assertTrue(favorites().contains("\"catalog_id\":\"m1\""));
        shown(share("https://www.instagram.com/reel/BeaverDam01/"), "Уже в избранном: Бобровая плотина");
    }

    @Test public void severalMatchesOfferAChoice() throws Exception {
        Accounts.signIn(app);
        Activity activity = share("https://www.instagram.com/reel/ShoreOrDam1/");
        shown(activity, "Какой фильм добавить?");
        shown(activity, "Тихий берег, 2022").performClick();
        shown(activity, "Добавлено в избранное: Тихий берег");
        assertTrue(favorites().contains("\"catalog_id\":\"m3\""));
    }

    @Test public void otherSharesAreAnsweredWithoutAnalysis() throws Exception {
        // Not signed in yet, so the prompt is expected before any lookup.
        shown(share("https://www.instagram.com/reel/BeaverDam01/"), "Сначала войдите в аккаунт Beaver Films, затем поделитесь роликом снова.");
        Accounts.signIn(app);
        // A /p/ link is refused, although its id matches a known reel.
        shown(share("https://www.instagram.com/p/BeaverDam01/"), "Нужна ссылка на Instagram Reel. Карусели пока не поддерживаются.");
        shown(share("https://www.instagram.com/reel/Unknown0001/"), "Instagram не отдал описание. Попробуйте позже.");
        // Leading and trailing spaces are included on purpose; the started intent's data is
        // expected without them, and the share activity is expected to finish after handing the
        // link to MainActivity.
        Activity magnet = share(" magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567 ");
        Intent started = shadowOf(magnet).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567", started.getDataString());
        assertTrue(magnet.isFinishing());
    }
}
