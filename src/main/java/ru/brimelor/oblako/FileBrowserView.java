/*
 * Builds the folder browser screen inside the activity's content container and keeps it in step
 * with folder and file lists that arrive later. The constructor records the activity's page,
 * folder and organization, then lays out the space switcher, a search row with a sort menu, a
 * count line, the list, an empty-state panel and, when adding is allowed, an add button. data()
 * takes new arrays only while active() still matches that record. render() then filters, sorts and
 * hands the result to BrowserAdapter, whose open and menu pass taps back to the activity.
 */
package ru.brimelor.oblako;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** Экран списка папок и файлов текущего пространства с поиском и сортировкой. */
final class FileBrowserView {
  final MainActivity activity;
  final View hostPage;
  final String folder;
  final String organization;
  private final boolean writable;
  /**
   * Used as the last tie-break in sorting, so names follow Russian collation rules rather than raw
   * character codes.
   */
  private final Collator collator = Collator.getInstance(new Locale("ru", "RU"));
  final BrowserAdapter adapter = new BrowserAdapter();
  final LinearLayout root;
  final EditText search;
  final ListView list;
  final LinearLayout empty;
  final TextView count;
  /**
   * Hold the arrays last accepted by data(); they start empty, so a render before any data shows
   * zero counts and the empty panel.
   */
  private JSONArray folders = new JSONArray();
  private JSONArray files = new JSONArray();
  /**
   * Sort mode set from the sort menu: 0 sorts files by name, 1 by updated_at newest first, 2 by
   * size largest first.
   */
  private int order = 0;

  /**
   * Pairs a JSON item with whether it came from the folders array; that flag picks the icon, the
   * subtitle, the sort group and what a tap does.
   */
  private static final class Entry {
    final JSONObject value;
    final boolean folder;

    Entry(JSONObject value, boolean folder) {
      this.value = value;
      this.folder = folder;
    }
  }

  /**
   * View holder kept in the row's tag, so recycled rows reuse their child views instead of
   * rebuilding them.
   */
  private static final class Row {
    LinearLayout line;
    ImageView icon;
    TextView name;
    TextView subtitle;
    ImageButton more;
  }

  private final class BrowserAdapter extends BaseAdapter {
    /**
     * Replaced as a whole by render() on every refresh; it is not edited in place.
     */
    ArrayList<Entry> entries = new ArrayList<>();

    @Override
    public int getCount() {
      return entries.size();
    }

    @Override
    public Object getItem(int index) {
      return entries.get(index);
    }

    @Override
    public long getItemId(int index) {
      // The position is the id, so ids change whenever filtering or sorting moves an item.
      return index;
    }

    /**
     * Ignored while the activity is busy. For a folder, it pushes the current id, name and
     * permission onto history before overwriting them, so going back can restore them. A missing
     * permission defaults to READ, and files() then loads the new folder. A file goes to openFile.
     */
    void open(int index) {
      if (activity.isBusy()) return;
      Entry entry = entries.get(index);
      if (entry.folder) {
        activity.history.push(new String[] {activity.folderId, activity.folderName, activity.permission});
        activity.folderId = entry.value.optString("id");
        activity.folderName = entry.value.optString("name");
        activity.permission = entry.value.optString("permission", "READ");
        activity.files();
      } else {
        activity.openFile(entry.value);
      }
    }

    /**
     * A folder uses its own permission (READ when absent), while a file uses the permission of the
     * folder being shown.
     */
    void menu(int index) {
      if (activity.isBusy()) return;
      Entry entry = entries.get(index);
      activity.actions(entry.value, entry.folder, entry.folder ? entry.value.optString("permission", "READ") : activity.permission);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
      Row row;
      // A row is built only when no recycled view is given; otherwise its holder is read back from
      // the tag.
      if (view == null) {
        row = new Row();
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setMinimumHeight(activity.dp(76));
        line.setPadding(activity.dp(12), activity.dp(10), activity.dp(4), activity.dp(10));
        line.setBackground(UiKit.ripple(activity, 0xffffffff, 14));
        ImageView iconView = new ImageView(activity);
        iconView.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        iconView.setBackground(UiKit.shape(0xffedf3fe, activity.dp(12)));
        line.addView(iconView, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        textParams.setMargins(activity.dp(12), 0, activity.dp(2), 0);
        line.addView(texts, textParams);
        TextView nameView = activity.text("", 15);
        nameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setPadding(0, 0, 0, activity.dp(4));
        texts.addView(nameView);
        TextView subtitleView = activity.text("", 12);
        subtitleView.setTextColor(0xff78869a);
        subtitleView.setPadding(0, 0, 0, 0);
        subtitleView.setMaxLines(2);
        texts.addView(subtitleView);
        // The button gets an empty action here because its real listener depends on the position
        // and is set on each bind.
        ImageButton moreButton = UiKit.iconButton(activity, "more", "Действия", () -> {});
        line.addView(moreButton, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        row.line = line;
        row.icon = iconView;
        row.name = nameView;
        row.subtitle = subtitleView;
        row.more = moreButton;
        line.setTag(row);
        view = line;
      } else {
        row = (Row) view.getTag();
      }
      // Everything below runs on every bind, new or recycled, so text, icon and listeners always
      // match this index.
      Entry entry = entries.get(index);
      String name = entry.value.optString("name");
      row.name.setText(name);
      row.icon.setImageDrawable(new UiKit.Icon(entry.folder ? "folder" : "file", 0xff2166d1));
      // A folder with permission WRITE shows "Папка  ·  Изменение". A file shows activity.size of
      // its size field, which is 0 when the field is absent.
      row.subtitle.setText(entry.folder
          ? "Папка  ·  " + Policy.label(entry.value.optString("permission", "READ"))
          : activity.size(entry.value.optLong("size")));
      row.more.setContentDescription("Действия: " + name);
      // Listeners are replaced on each bind because a recycled row would otherwise keep the index
      // of its previous position.
      row.more.setOnClickListener(clicked -> menu(index));
      row.line.setOnClickListener(clicked -> open(index));
      row.line.setOnLongClickListener(clicked -> {
        menu(index);
        return true;
      });
      return view;
    }
  }

  FileBrowserView(MainActivity activity) {
    this.activity = activity;
    // Page, folder and organization are recorded here so active() can tell later whether the
    // activity has moved elsewhere.
    this.hostPage = activity.page;
    this.folder = activity.folderId;
    this.organization = activity.organizationId;
    root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFocusableInTouchMode(true);
    root.setTag("files-browser");
    root.setPadding(activity.dp(16), 0, activity.dp(16), 0);

    LinearLayout switcher = new LinearLayout(activity);
    switcher.setGravity(Gravity.CENTER_VERTICAL);
    // A null organization means the personal space. Tapping the title opens the space chooser
    // unless the activity is busy.
    TextView title = activity.text(organization == null ? "Личное пространство  ▾" : "Организация  ▾", 13);
    title.setTextColor(0xff2166d1);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setPadding(activity.dp(12), 0, activity.dp(12), 0);
    title.setMinHeight(activity.dp(48));
    title.setGravity(Gravity.CENTER_VERTICAL);
    title.setBackground(UiKit.ripple(activity, 0xffeaf1fe, 12));
    title.setContentDescription("Выбрать пространство");
    title.setOnClickListener(clicked -> {
      if (!activity.isBusy()) activity.spaces();
    });
    switcher.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // The permission badge appears only inside a folder; at the top level folder is null.
    if (folder != null) {
      TextView badge = activity.text(Policy.label(activity.permission), 11);
      badge.setTextColor(0xff78869a);
      badge.setPadding(activity.dp(10), 0, 0, 0);
      badge.setMaxLines(2);
      switcher.addView(badge, new LinearLayout.LayoutParams(activity.dp(100), WRAP_CONTENT));
    }
    root.addView(switcher, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    GradientDrawable field = UiKit.shape(0xffffffff, activity.dp(12));
    field.setStroke(activity.dp(1), 0xffe5eaf2);
    row.setBackground(field);
    ImageView icon = new ImageView(activity);
    icon.setImageDrawable(new UiKit.Icon("search", 0xff78869a));
    icon.setPadding(activity.dp(12), activity.dp(10), activity.dp(8), activity.dp(10));
    row.addView(icon, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(44)));
    search = new EditText(activity);
    search.setSingleLine(true);
    search.setTextSize(14);
    search.setTextColor(0xff192b46);
    search.setHintTextColor(0xff78869a);
    search.setHint("Поиск в папке");
    search.setContentDescription("Поиск в папке");
    search.setTag("file-search");
    search.setPadding(0, activity.dp(8), activity.dp(4), activity.dp(8));
    search.setBackgroundColor(0);
    search.setMinimumHeight(activity.dp(44));
    row.addView(search, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    row.addView(UiKit.iconButton(activity, "sort", "Сортировка", () -> UiKit.menu(activity, "Сортировка",
        Arrays.asList("По имени", "Сначала новые", "По размеру"), selected -> {
          // Maps the chosen label to a sort mode; any other label falls back to 0, sorting by
          // name.
          order = selected.equals("Сначала новые") ? 1 : selected.equals("По размеру") ? 2 : 0;
          render();
        })), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
    LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    toolbarParams.setMargins(0, activity.dp(12), 0, activity.dp(6));
    root.addView(row, toolbarParams);

    // Shows loading text until the first render replaces it with counts.
    count = activity.text("Загрузка списка…", 12);
    count.setTextColor(0xff78869a);
    root.addView(count, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    FrameLayout contentHost = new FrameLayout(activity);
    list = new ListView(activity);
    list.setTag("file-list");
    // A transparent divider with a fixed height acts only as spacing between rows.
    list.setDivider(new ColorDrawable(0x00000000));
    list.setDividerHeight(activity.dp(8));
    // Bottom padding of 88dp with clipping off lets the last rows scroll above the 56dp add button
    // and its 16dp bottom margin.
    list.setPadding(0, activity.dp(4), 0, activity.dp(88));
    list.setClipToPadding(false);
    list.setAdapter(adapter);
    list.setOnItemClickListener((parent, view, index, id) -> adapter.open(index));
    list.setOnItemLongClickListener((parent, view, index, id) -> {
      adapter.menu(index);
      return true;
    });
    contentHost.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    empty = new LinearLayout(activity);
    empty.setOrientation(LinearLayout.VERTICAL);
    empty.setGravity(Gravity.CENTER);
    empty.setPadding(activity.dp(16), activity.dp(24), activity.dp(16), activity.dp(72));
    ImageView emptyIcon = new ImageView(activity);
    emptyIcon.setImageDrawable(new UiKit.Icon("cloud", 0xffa4b7d4));
    empty.addView(emptyIcon, new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)));
    TextView emptyTitle = activity.text("Папка пуста", 19);
    emptyTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    emptyTitle.setGravity(Gravity.CENTER);
    emptyTitle.setTag("empty-title");
    empty.addView(emptyTitle);
    TextView emptyText = activity.text("Нажмите +, чтобы добавить файлы или папку", 14);
    emptyText.setGravity(Gravity.CENTER);
    emptyText.setTextColor(0xff78869a);
    emptyText.setTag("empty-description");
    empty.addView(emptyText);
    contentHost.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    empty.setVisibility(GONE);

    // At the top level, adding is allowed only in the personal space (no organization). Inside a
    // folder, activity.canWrite() decides.
    writable = folder == null ? organization == null : activity.canWrite();
    if (writable) {
      ImageButton add = UiKit.iconButton(activity, "plus", "Добавить", () -> {
        if (!activity.isBusy()) activity.addMenu();
      });
      add.setImageDrawable(new UiKit.Icon("plus", 0xffffffff));
      add.setBackground(UiKit.ripple(activity, 0xff2166d1, 28));
      add.setElevation(activity.dp(4));
      add.setTag("add-files");
      FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(activity.dp(56), activity.dp(56), Gravity.BOTTOM | Gravity.END);
      fabParams.setMargins(activity.dp(12), activity.dp(12), activity.dp(4), activity.dp(16));
      contentHost.addView(add, fabParams);
    }
    root.addView(contentHost, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    // Replaces whatever the content container showed before with this screen.
    activity.content.removeAllViews();
    activity.content.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Focus goes to the root, which was made focusable in touch mode, rather than to the search
    // field.
    root.requestFocus();
    // Each text change re-runs render() on the arrays already loaded; searching never requests new
    // data.
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence value, int start, int before, int count) {
        render();
      }

      @Override
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable value) {}
    });
  }

  /**
   * Objects.equals lets a null folder or organization match a null current value, such as the top
   * level or the personal space.
   */
  boolean active() {
    return activity.page == hostPage && Objects.equals(folder, activity.folderId) && Objects.equals(organization, activity.organizationId);
  }

  /**
   * Responses that arrive after the user has moved to another page, folder or space are dropped
   * without touching the screen.
   */
  void data(JSONArray nextFolders, JSONArray nextFiles) {
    if (!active()) return;
    folders = nextFolders;
    files = nextFiles;
    render();
  }

  /**
   * Renders an empty list first and only then sets the denial texts, because render() writes the
   * count and the empty-panel texts itself.
   */
  void denied() {
    data(new JSONArray(), new JSONArray());
    count.setText("Нет доступа");
    ((TextView) empty.findViewWithTag("empty-title")).setText("Папка недоступна");
    ((TextView) empty.findViewWithTag("empty-description")).setText("Вернитесь к файлам или обновите список после изменения прав.");
  }

  private void render() {
    // The term is trimmed and lowercased in the Russian locale. An empty term keeps every named
    // item, since every string contains the empty string.
    String term = search.getText().toString().trim().toLowerCase(new Locale("ru", "RU"));
    ArrayList<Entry> visible = new ArrayList<>();
    for (int i = 0; i < folders.length(); i++) visible.add(new Entry(folders.optJSONObject(i), true));
    for (int i = 0; i < files.length(); i++) visible.add(new Entry(files.optJSONObject(i), false));
    // Elements that are not JSON objects come back as null and are dropped here, along with names
    // that do not contain the term.
    visible.removeIf(entry -> entry.value == null || !entry.value.optString("name").toLowerCase(new Locale("ru", "RU")).contains(term));
    // Folders always come before files. Among files, mode 1 compares updated_at as plain strings
    // with b before a, and mode 2 compares sizes with b before a. Example: files of sizes 10 and
    // 20 in mode 2 list 20 first. Folders and ties fall through to the collator on names.
    visible.sort((a, b) -> {
      if (a.folder != b.folder) return a.folder ? -1 : 1;
      if (!a.folder && order == 1) {
        int date = b.value.optString("updated_at").compareTo(a.value.optString("updated_at"));
        if (date != 0) return date;
      }
      if (!a.folder && order == 2) {
        int size = Long.compare(b.value.optLong("size"), a.value.optLong("size"));
        if (size != 0) return size;
      }
      return collator.compare(a.value.optString("name"), b.value.optString("name"));
    });
    adapter.entries = visible;
    adapter.notifyDataSetChanged();
    // With no term, the count shows the unfiltered totals of both arrays. With a term, it shows
    // how many folders and files matched.
    count.setText(term.isEmpty() ? "Папок: " + folders.length() + "  ·  Файлов: " + files.length() : "Найдено: " + visible.size());
    empty.setVisibility(visible.isEmpty() ? VISIBLE : GONE);
    // The list is made invisible rather than removed, so the empty panel shows in its place in the
    // same frame.
    list.setVisibility(visible.isEmpty() ? View.INVISIBLE : VISIBLE);
    ((TextView) empty.findViewWithTag("empty-title")).setText(term.isEmpty() ? "Папка пуста" : "Ничего не найдено");
    ((TextView) empty.findViewWithTag("empty-description")).setText(term.isEmpty() ? (writable ? "Нажмите +, чтобы добавить файлы или папку" : "Здесь пока нет файлов для просмотра") : "Попробуйте другое название");
  }
}
