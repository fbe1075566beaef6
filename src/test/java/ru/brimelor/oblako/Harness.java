package ru.brimelor.oblako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity against the stand-in server the way a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    // The JDK's HttpURLConnection serves the app's connections in this host and, unlike Android's,
    // refuses PATCH; the host lets it through in place of TRACE, which the app never sends.
    static {
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] names = (String[]) methods.get(null);
            if (!Arrays.asList(names).contains("PATCH")) names[Arrays.asList(names).indexOf("TRACE")] = "PATCH";
        } catch (ReflectiveOperationException error) { throw new ExceptionInInitializerError(error); }
    }

    MainActivity activity;

    static String email() { return "u" + UUID.randomUUID().toString().substring(0, 8) + "@test.example"; }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await();
        return activity;
    }

    /** Runs the main looper until no background task is left. */
    void await() {
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.isBusy()) return;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("still busy");
    }

    void signIn(String email) {
        if (find(activity.page, "Войти") == null) click("Выйти");
        field("Электронная почта").setText(email);
        field("Пароль").setText("secret-1");
        click("Войти");
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    boolean shows(String text) { return find(activity.page, text) != null; }

    View click(String text) {
        View view = find(activity.page, text);
        assertNotNull(text, view);
        view.performClick();
        await();
        return view;
    }

    EditText field(String hint) {
        for (int i = 0; i < activity.body.getChildCount(); i++) {
            View child = activity.body.getChildAt(i);
            if (child instanceof EditText && hint.contentEquals(((EditText) child).getHint())) return (EditText) child;
        }
        throw new AssertionError(hint);
    }

    /** Picks a label in the newest list dialog. */
    void choose(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(label);
        if (index < 0) fail(label + " not in " + Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(index);
        await();
    }

    /** Types into the newest one-field dialog, or only confirms a dialog when value is null. */
    void confirm(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (value != null) ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    ListView list() { return activity.content.findViewWithTag("file-list"); }

    /** A row of the files list, bound to its item as on screen. */
    View row(String name) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            if (find(row, name) != null) return row;
        }
        return null;
    }

    void open(String name) {
        View row = row(name);
        assertNotNull(name, row);
        row.performClick();
        await();
    }

    /** Selects a position in the spinner of the card titled with text. */
    void select(String text, int position) {
        ViewGroup card = (ViewGroup) find(activity.page, text).getParent();
        for (int i = 0; i < card.getChildCount(); i++) if (card.getChildAt(i) instanceof Spinner) ((Spinner) card.getChildAt(i)).setSelection(position);
    }

    /** Opens the item's "⋮" menu and picks a label. */
    void act(String name, String label) {
        find(row(name), "Действия: " + name).performClick();
        choose(label);
    }

    void createFolder(String name) {
        click("Добавить");
        choose("Создать папку");
        confirm(name);
    }

    /** Opens the document picker from the add menu; gives the Uri of a file holding bytes under name. */
    Uri pick(String name, byte[] bytes) throws Exception {
        click("Добавить");
        choose("Загрузить файл");
        File source = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(source.toPath(), bytes);
        return Uri.fromFile(source);
    }

    /** Uploads bytes under a name through the add menu and the document picker. */
    void upload(String name, byte[] bytes) throws Exception {
        answer(Intent.ACTION_OPEN_DOCUMENT, pick(name, bytes));
    }

    /** Answers the activity started for a result with a chosen Uri. */
    Intent answer(String action, Uri uri) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
        await();
        return started;
    }
}
