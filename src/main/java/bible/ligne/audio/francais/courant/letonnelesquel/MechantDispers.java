/*
 * Shows the verses that carry a highlight mark as a list. A CursorLoader reads them from a content
 * URI, and a FavoritesAdapter binds them; its getView is overridden here to color, format and wire
 * each row. onCreate builds the list, a one-row header and a loading overlay, then starts the
 * loader, and onLoadFinished swaps the cursor into the adapter and hides the overlay. A long
 * press, or the row's menu button, opens a context menu whose entries share, copy, favorite, add a
 * note or clear the mark; the favorite and mark actions restart the same loader (id 112) so the
 * list reloads. The cursor and holder fields are written by getView and the context menu handler
 * and released in onDestroy.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import adapters.FavoritesAdapter;
import adapters.FavoritesAdapter.NoteHolder;
import bible.ligne.audio.francais.courant.BaseActivity;
import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.javelottattei.NourricTraits;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;

import com.facebook.share.model.ShareLinkContent;

import notes.NoteManager;
import com.facebook.share.widget.ShareDialog;

/**
 * The marked verses (highlighted)
 */
public class MechantDispers extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Content URI for the highlighted verses; onCreateLoader queries it, and the mark action
	 * notifies it before restarting the loader.
	 */
	private final Uri contentUri = NourricTraits.getInstance().highlightsUri;
	/**
	 * Cursor columns bound by the adapter; each name maps to the view id at the same index in
	 * viewIds, so both arrays must keep the same length and order.
	 */
	String[] columnNames = { "texto", "numero", "capitulo" };
	int[] viewIds = { R.id.lsenivDabner, R.id.jlennemiCampees,
			R.id.oappartiAppelle };
	private ListView listView;
	private RelativeLayout loadingContainer;
	private FavoritesAdapter favoritesAdapter;
	private ViewGroup rootView;
	private int defaultBackgroundColor;
	/**
	 * List position to scroll to once the list is laid out, taken from the "Ver" extra; 0 means no
	 * scroll.
	 */
	private int verseIndex;
	private int fontSize;
	/**
	 * Holder of the row most recently built by getView, overwritten on every row and cleared in
	 * onDestroy.
	 */
	private NoteHolder currentHolder;
	private TextView titleView;
	/**
	 * The adapter's cursor, reassigned in getView and onContextItemSelected and closed in
	 * onDestroy.
	 */
	private Cursor cursor;
	/**
	 * Lets the anonymous listeners pass this activity as the owner to LoaderManager.getInstance.
	 */
	private AppCompatActivity activity;
	// Keep track if notes have been modified
	private boolean notesChanged;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the whole URI with no projection, selection or sort order, so which rows appear
		// and in what order is decided by the content provider.
		return new CursorLoader(baseContext, contentUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The overlay is hidden before the data is checked, so it goes away even when the cursor
		// is null or already closed.
		loadingContainer.setVisibility(View.INVISIBLE);
		if (data != null && !data.isClosed()) {
			// swapCursor hands back the previous cursor without closing it; onLoaderReset closes
			// the one still attached at the end.
			favoritesAdapter.swapCursor(data);

			// With zero rows the list shows only its header, so a long toast with a resource
			// message is shown instead.
			if (data.getCount() == 0) {
				preferenceStore.showToast(baseContext, rootView,
						String.valueOf(getResources().getText(
								R.string.uprofanSuivezl)),
						"LONG", 0);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Info about the long-clicked row
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		// position of the long-clicked item in the adapter.
		int itemposition = menuInfo.position;
		// Takes the cursor currently held by the adapter, so the column read in the image-share
		// case uses up-to-date data.
		cursor = favoritesAdapter.getCursor();

		// Move to correct cursor position
		// subtract the number of header rows (1) to avoid 'out of bounds' exception
		cursor.moveToPosition(itemposition - 1);

		// The header row shifts adapter positions by one: the first verse sits at list position 1,
		// so the cursor moves to row 0 before the libro column is read.
		if (cursor.getCount() != 0 && cursor != null) {
			// The row's tag is the NoteHolder set by the adapter; the strings below come from the
			// row's views as displayed, not from the cursor.
			LinearLayout rowLinearLayout = (LinearLayout) menuInfo.targetView;

			NoteHolder holder = (NoteHolder) rowLinearLayout.getTag();

			TextView numberTextView = holder.numberView;
			TextView textTextView = holder.textView;
			TextView footnoteTextView = holder.footnoteView;
			TextView crossReferenceTextView = holder.note;
			TextView chapterTextView = holder.chapterView;
			TextView bookTextView = holder.bookView;

			// Convert TextViews to strings
			String verseID = String.valueOf(menuInfo.id);
			String number = String.valueOf(numberTextView.getText());
			// getView shows the chapter as "N:", so the colon is stripped; for example "3:"
			// becomes "3", which the image-share case parses with Integer.parseInt.
			String chapter = String.valueOf(
					chapterTextView.getText()).replace(":", "");
			String verseText = String.valueOf(textTextView.getText());
			String book = String.valueOf(bookTextView.getText());
			String footnote = String.valueOf(footnoteTextView.getText());
			String crossReference = String.valueOf(crossReferenceTextView.getText());
			// Share texts for three targets are built up front; the Facebook, WhatsApp and other
			// share and copy cases each use one of them.
			String fbShareText = preferenceStore.buildShareText(baseContext,"FB", book, chapter, number, verseText);
			String shareTextOther = preferenceStore.buildShareText(baseContext,"Other", book, chapter, number, verseText);
			String shareTextWhatsApp = preferenceStore.buildShareText(baseContext,"WA", book, chapter, number, verseText);
			switch (menuItem.getItemId()) {

				// on long click, Mark as favorite
				case R.id.fav:
					// The boolean from toggleFavorite picks one of two toasts; the loader restart
					// that follows rebuilds the list from fresh data.
					if (database.toggleFavorite(verseID)) {
						preferenceStore.showToast(baseContext, rootView,
								String.valueOf(getResources().getText(R.string.yabattPress)),
								"SHORT", 1);
					} else {
						preferenceStore.showToast(baseContext, rootView,
								String.valueOf(getResources().getText(R.string.caccorTemoign)),
								"SHORT", 1);
					}

					// Notify loader to reset
					LoaderManager
							.getInstance(activity).restartLoader(112, null, this);
					return true;

				// On long click, share verse
				case R.id.share:
					// A plain-text send intent wrapped in a chooser, so the user picks any app
					// that accepts text.
					Intent share = new Intent();
					share.setAction(Intent.ACTION_SEND);
					share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cinteretConve));
					share.putExtra(Intent.EXTRA_TEXT, shareTextOther);
					share.setType("text/plain");
					startActivity(Intent.createChooser(share, getResources()
							.getString(R.string.nlibremeDisci)));

					return true;

				// Share image as card
				case R.id.share_as_img:
					if (analytics != null) {
						analytics.logEvent(baseContext, "Chapter", "Menu", "Share with img");
					}

					// The numeric book comes from the cursor row, not the displayed name, because
					// the image share needs it and its chapter count.
					int bookNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));

					preferenceStore.shareVerseImage(baseContext, "Verse", database.getChapterCount(bookNumber), verseText,
							book,
							number,
							Integer.parseInt(chapter),
							bookNumber,
							preferenceStore.getShareStyle(baseContext));

					return true;

				// On long click, open WhatsApp share intent
				case R.id.whats:
					// When the check fails the item does nothing but is still reported as handled;
					// the catch covers the case where no activity answers the intent.
					if (preferenceStore.isWhatsappInstalled(baseContext)) {
						try {
							if (analytics != null) {
								analytics.logEvent(baseContext, "Chapter", "Menu", "Whatsapp");
							}

							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setPackage("com.whatsapp");
							intent.putExtra(Intent.EXTRA_TEXT, shareTextWhatsApp);
							intent.setType("text/plain");
							startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							// WhatsApp is not installed
						}
					}

					return true;

				case R.id.face:
					if (analytics != null) {
						analytics.logEvent(baseContext, "Chapter", "Menu", "Facebook");
					}

					// The quote carries the verse text, and the content URL is a store page built
					// from this app's package name, used both as the id and as the referrer term.
					ShareLinkContent content = new ShareLinkContent.Builder()
							.setQuote(fbShareText)
							.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
									+ getPackageName()
									+ "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
									+ getPackageName()))
							.build();

					ShareDialog shareDialog = new ShareDialog(this);
					shareDialog.show(content);
					return true;

				case R.id.note:
					// The verse id comes from the list item id; setting the flag makes onDestroy
					// call NoteManager.instance.release().
					NoteManager.instance.addNote(baseContext, Integer.parseInt(verseID), 3);
					notesChanged = true;
					return true;

				// Context menu copy to clipboard
				case R.id.copy:
					// Gets a handle to the clipboard service.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// If the clipboard service is null nothing is copied and no toast appears, but
					// the item still counts as handled.
					if (clipboard != null) {
						// Creates a new text clip to put on the clipboard
						ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shareTextOther);

						clipboard.setPrimaryClip(clip);

						preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
					}

					return true;

				case R.id.copycom:
					// Get handle to clipboard
					if (!footnote.equals("")) {
						// Only a non-empty footnote is copied; onCreateContextMenu already hides
						// this item when the footnote is empty.
						ClipboardManager clipboardComm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboardComm != null) {
							// Create clipboard clip
							ClipData clipComm = ClipData.newPlainText(getResources().getText(R.string.app_name), footnote);
							clipboardComm.setPrimaryClip(clipComm);

							preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
						}
					}

					return true;

				// Id 7777 is not in the inflated menu; onCreateContextMenu adds it only when a
				// cross reference is shown, and this case copies that reference text.
				case 7777:
					// Get handle to clipboard
					ClipboardManager clipboardRef = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboardRef != null) {
						// Create clipboard clip
						ClipData clipRef = ClipData.newPlainText(getResources().getText(R.string.app_name), crossReference);
						clipboardRef.setPrimaryClip(clipRef);

						preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
					}

					return true;

				// Context menu highlight verses
				case R.id.mark:
					// Set verse back to unmarked
					database.setMark(verseID, 0);
					// After the mark is set to 0, notifyChange and the loader restart make the
					// list reload from the provider.
					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.zinjustSamarie)), "SHORT", 0);

					// Notify loader to reset
					baseContext.getContentResolver().notifyChange(contentUri, null);
					LoaderManager.getInstance(activity).restartLoader(112, null, this);
					return true;
			} // end switch
		}

		// Ids not matched above, and any press while the cursor has no rows, fall through to the
		// superclass.
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quatrie_fzqwo);

		// Assigned first so every listener created later in this method can use it.
		activity = this;

		// Theme
		preferenceStore.applyWindowStyle(baseContext, getWindow());

		// Initialize ActionBar
		ActionBar actionBar = getSupportActionBar();

		// titleView is only created inside this block; its text is set further down.
		if (actionBar !=  null) {
			// Add the close button (go back to previous screen)
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			// Get custom view, instantiate title TextView component
			View customView = LayoutInflater.from(this).inflate(R.layout.ordonne_enfan, null);

			titleView = (TextView) customView.findViewById(R.id.tmillierSchaph);

			// Apply the custom view
			actionBar.setCustomView(customView);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		PassaitSenvo.bootCount = 0;

		// Track screen
		if (analytics != null) {
			analytics.trackScreen(this, "Highlighted");
		}

		// Set title
		titleView.setText(getResources().getString(R.string.fsortirePerpetu));

		// Get default font size
		fontSize = prefs.getInt("fontSize", Integer.parseInt(baseContext.getString(R.string.eeprouvDisan)));

		// Read before any row is rendered, because getView passes PassaitSenvo.processName to
		// formatVerseText for every verse; "DEFAULT" is used when the preference is unset.
		PassaitSenvo.processName = prefs.getString("qtaqbfHaterai", "DEFAULT");

		// Prepare the loader
		LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

		// Save default background color
		defaultBackgroundColor = getResources().getColor(R.color.ifilsCeintur);

		// The content root holds the loading overlay added below and is passed to every toast on
		// this screen.
		rootView = findViewById(android.R.id.content);

		Bundle extras = getIntent().getExtras();
		// Without extras verseIndex stays 0, which skips the scroll at the end of onCreate.
		if (extras != null)
			verseIndex = extras.getInt("Ver");

		// Get ListView object from xml
		listView = findViewById(R.id.bleursDetre);
		// Single choice mode lets the setSelected call in onItemClick keep one row highlighted.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Initialize and add Views to relativeLayout
		loadingContainer = new RelativeLayout(this);
		// The overlay uses the same color as defaultBackgroundColor and covers the list until
		// onLoadFinished hides it.
		loadingContainer.setBackgroundColor(getResources().getColor(R.color.ifilsCeintur));

		// The same indeterminate bar serves as the list's empty view and is centered in the
		// overlay at 100 by 100 pixels.
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar.setIndeterminate(true);
		listView.setEmptyView(progressBar);

		// Must add the progress bar to the root of the layout
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
		// This param assure that progress bar will be at the center of the layout
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Add progressBar to loadingContainer
		loadingContainer.addView(progressBar, layoutParams);

		// Now add all the stuff to the root view
		rootView.addView(loadingContainer);

		// Non-selectable header (addHeaderView with false); it shifts every adapter position by
		// one, which onContextItemSelected and the verseIndex scroll account for.
		TextView header = new TextView(this);
		header.setText(getResources().getString(R.string.fsortirePerpetu));
		header.setTextSize(34);
		header.setTextColor(getResources().getColor(R.color.bpkdtuVbyrm));
		// 15 dp is converted to pixels for the start, top and bottom padding; the end padding
		// stays 0.
		header.setPadding(preferenceStore.dpToPx(baseContext, 15), preferenceStore.dpToPx(baseContext, 15), 0, preferenceStore.dpToPx(baseContext, 15));
		header.setGravity(Gravity.START);
		// A newly created view has no layout params, so the else branch builds AbsListView params,
		// the type a ListView header needs.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
		if (params != null) {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else
			params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		header.setLayoutParams(params);
		listView.addHeaderView(header, null, false);

		// The adapter starts without a cursor, which onLoadFinished supplies; getView finishes
		// each row after the base class binds the mapped columns.
		favoritesAdapter = new FavoritesAdapter(this, R.layout.libera_rmscy, null, columnNames, viewIds, 2,
				1) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// The base call binds the mapped columns and sets the NoteHolder tag that the rest
				// of this method reads.
				final View row = super.getView(position, convertView, parent);
				currentHolder = (NoteHolder) row.getTag();
				cursor = getCursor();

				// Row views
				TextView noteTextView = currentHolder.textView;
				TextView chapterNumberTextView = currentHolder.numberView;
				TextView chapterTextView = currentHolder.chapterView;
				TextView bookTextView = currentHolder.bookView;
				TextView footnoteTextView = currentHolder.footnoteView;
				TextView crossReferenceTextView = currentHolder.note;
				ImageView copyImageView = currentHolder.menuButton;
				ImageView fbImageView = currentHolder.shareButton;

				// Convert TextViews to strings
				final String chapter = chapterTextView.getText().toString();
				final String number = chapterNumberTextView.getText().toString();
				// The formatted text is rendered as HTML further down, replacing the plain text
				// bound by the base class.
				final String note = preferenceStore.formatVerseText(noteTextView.getText().toString(), PassaitSenvo.processName);

				// mark and bis arrive as strings: a mark of "0" gives the default look, and a bis
				// of "1" makes the verse italic.
				String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
				String bisExist = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
				// chapter and number are read before the colon is appended below, so they parse as
				// plain integers.
				final int chapterI = Integer.parseInt(chapter);
				final int verseI = Integer.parseInt(number);
				final int book = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
				// The raw libro value is turned into a book index for the note lookups and into
				// the displayed book name.
				final int bookI = database.getBookIndex(book);
				final String bookN = database.getBookName(book);

				// Set views
				noteTextView.setText(Html.fromHtml(note));
				bookTextView.setText(bookN);
				chapterTextView.setText(String
						.format("%s:", chapter));

				// switch background color
				if (!mark.equals("0")) {
					// Every row gets setBackgroundColor in one branch or the other, which is what
					// lets onCreateContextMenu compare the row's ColorDrawable with
					// defaultBackgroundColor to choose the mark title.
					row.setBackgroundColor(preferenceStore.getColorByName(baseContext, preferenceStore.colorName(Integer.parseInt(mark))));

					// For highlighted rows the icon and label colors change only when the modType
					// preference equals 2.
					if (prefs.getInt("modType", 1) == 2) {
						fbImageView.setColorFilter(baseContext.getResources().getColor(R.color.lailleurDirigea));
						copyImageView.setColorFilter(baseContext.getResources().getColor(R.color.nviendraLexamin));
						chapterTextView.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
						chapterNumberTextView.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
						bookTextView.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
					}
				} else {
					// Unmarked rows get the default background and explicit colors for both icons
					// and all three labels.
					row.setBackgroundColor(defaultBackgroundColor);

					fbImageView.setColorFilter(baseContext.getResources().getColor(R.color.ndevaiVeuil));
					copyImageView.setColorFilter(baseContext.getResources().getColor(R.color.bpkdtuVbyrm));
					chapterTextView.setTextColor(baseContext.getResources().getColor(R.color.lailleurDirigea));
					chapterNumberTextView.setTextColor(baseContext.getResources().getColor(R.color.lailleurDirigea));
					bookTextView.setTextColor(baseContext.getResources().getColor(R.color.lailleurDirigea));
				}

				// Both branches set a typeface, so a recycled row never keeps the previous verse's
				// style.
				noteTextView.setTypeface(null, bisExist.equals("1") ? Typeface.ITALIC : Typeface.NORMAL);

				// Footnotes, if enabled
				if (getResources().getString(R.string.ysuivaiSejou).equals("1")) {
					// Get footnote from DB
					String commentText = database.getHtmlNote(bookI, chapterI, verseI);

					// Add if exist
					if (commentText != null) {
						// Each branch sets both visibility and text, so a recycled row never shows
						// a previous verse's footnote; an empty text here hides the copy-footnote
						// item.
						footnoteTextView.setVisibility(View.VISIBLE);
						footnoteTextView.setText(Html.fromHtml(commentText));
					} else {
						footnoteTextView.setVisibility(View.GONE);
						footnoteTextView.setText("");
					}
				} else {
					footnoteTextView.setVisibility(View.GONE);
					footnoteTextView.setText("");
				}

				// Cross reference
				if (getResources().getString(R.string.xjwgzSalair).equals("1")) {
					// Get cross reference from DB
					String crossReferenceTxt = database.getVerseNote(bookI, chapterI, verseI);

					if (crossReferenceTxt != null) {
						crossReferenceTextView.setVisibility(View.VISIBLE);
						// Only the part before the first "|" is shown; for example "a|b" displays
						// "a".
						crossReferenceTextView.setText(crossReferenceTxt.split("\\|")[0]);
					} else {
						crossReferenceTextView.setVisibility(View.GONE);
						crossReferenceTextView.setText("");
					}
				} else
					crossReferenceTextView.setVisibility(View.GONE);

				// Open the verse on click
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A tap opens the verse in the reader, passing its book name and number,
						// chapter, verse and the book's chapter count.
						preferenceStore.openVerse(baseContext, bookN, chapterI, book, verseI, database.getChapterCount(book), 0, "Mark");
					}
				});

				copyImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open context menu on click instead of long click
						MechantDispers.this.openContextMenu(v);
					}
				});

				fbImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Build share text
						String fbShareText = preferenceStore.buildShareText(baseContext, "FB", bookN, chapter, number, note);

						if (analytics != null) {
							analytics.logEvent(baseContext, "Verse", "Menu", "Facebook");
						}

						ShareLinkContent content = new ShareLinkContent.Builder().setQuote(fbShareText)
								.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
						ShareDialog shareDialog = new ShareDialog(MechantDispers.this);
						shareDialog.show(content);
					}
				});

				return row;
			}
		};

		// Set adapter
		listView.setAdapter(favoritesAdapter);

		// Add context menu
		registerForContextMenu(listView);

		// Set on item listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Highlight list CHOICE_MODE_SINGLE. You can remove this to fade selected item effect
				view.setSelected(true);

				// Reset loader
				LoaderManager
						.getInstance(activity).restartLoader(112, null, MechantDispers.this);
			}
		});

		// Posted so the selection runs after the list has laid out; the position counts the header
		// row.
		if (verseIndex != 0) {
			// Scroll To Right Position
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(verseIndex);
				}
			});
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Inflates the full menu and then hides or retitles items to fit the pressed row.
		getMenuInflater().inflate(R.menu.patria_submerg, menu);

		MenuItem fav = menu.findItem(R.id.fav);
		MenuItem mark = menu.findItem(R.id.mark);
		MenuItem whats = menu.findItem(R.id.whats);
		MenuItem note = menu.findItem(R.id.note);
		MenuItem footnote = menu.findItem(R.id.copycom);
		MenuItem listen = menu.findItem(R.id.listen);
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		LinearLayout rowLinearLayout = (LinearLayout) acmi.targetView;
		NoteHolder holder = (NoteHolder) rowLinearLayout.getTag();
		TextView footV = holder.footnoteView;
		TextView refV = holder.note;
		// The adapter's row id for the pressed row serves as the verse id for the favorite check.
		String verseID = String.valueOf(acmi.id);
		String footT = String.valueOf(footV.getText());
		String refT = String.valueOf(refV.getText());

		// Hide listen option in favorites
		listen.setVisible(false);

		// Disable footnotes
		if (getResources().getString(R.string.ysuivaiSejou).equals("0"))
			footnote.setVisible(false);

		// The copy-footnote item is also hidden when the text equals the himpunQvziu string, the
		// same text used by the copy toast.
		if (footT.equals("")
				|| footT
				.contentEquals(baseContext.getResources().getText(R.string.himpunQvziu)))
			footnote.setVisible(false);

		// Disable cross-reference
		if (getResources().getString(R.string.xjwgzSalair).equals("0"))
			note.setVisible(false);
		else if (!refT.equals("") && !refT.contentEquals(baseContext.getResources().getText(R.string.rinfideArides))) {
			// When a cross reference is shown, the note item is retitled and item 7777 is added at
			// order 9; onContextItemSelected copies the reference for it.
			note.setTitle(getResources().getText(R.string.afasseHairen));
			menu.add(0, 7777, 9, baseContext.getResources().getText(R.string.cnabandoSauves));
		}

		// Show WhatsApp only if installed
		whats.setVisible(preferenceStore.isWhatsappInstalled(baseContext));

		// The favourite title is picked by isFavorite, not toggleFavorite.
		if (database.isFavorite(verseID))
			fav.setTitle(getResources().getText(R.string.vlecoutIndus));

		// The cast holds because getView always sets a color background; matching the default
		// color picks the unmarked title, otherwise the other title.
		if (((ColorDrawable) rowLinearLayout.getBackground()).getColor() == defaultBackgroundColor)
			mark.setTitle(getResources().getText(R.string.mcalmeLades));
		else
			mark.setTitle(getResources().getText(R.string.bbrebisVilles));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group dividers show separators between menu groups in the inflated options menu.
		MenuCompat.setGroupDividerEnabled(menu, true);
		getMenuInflater().inflate(R.menu.seche_attrou, menu);
		MenuItem higlight = menu.findItem(R.id.menu_high);
		MenuItem store = menu.findItem(R.id.menu_store);
		MenuItem videos = menu.findItem(R.id.menu_video);

		// Show/Hide menu items (Store, videos)
		if (!preferenceStore.isFeatureEnabled(baseContext, "str"))
			store.setVisible(false);

		if (!preferenceStore.isFeatureEnabled(baseContext, "vid"))
			videos.setVisible(false);

		// Hide current item
		higlight.setVisible(false);

		// Returning true makes the menu display.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Release the cursor and the adapter
		if (favoritesAdapter != null)
			favoritesAdapter.swapCursor(null);

		// The last cursor taken from the adapter is closed only after the adapter has let go of
		// it.
		if (cursor != null)
			cursor.close();

		if (listView != null)
			listView.setAdapter(null);

		if (currentHolder != null)
			currentHolder = null;

		// The release happens only if a note was added while this screen was open.
		if (notesChanged)
			NoteManager.instance.release();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Each case logs an analytics event when analytics is present before acting.
		switch (item.getItemId()) {
			case R.id.menu_fav:
				// Track event
				if (analytics != null) {
					analytics.logEvent(baseContext, "High menu", "Click", "Favorites");
				}

				intent = new Intent(this, ArpacscNobserv.class);
				startActivity(intent);
				return true;

			// Go to settings activity
			case R.id.menu_settings:
				// Track event
				if (analytics != null) {
					analytics.logEvent(baseContext, "High menu", "Click", "Settings");
				}

				intent = new Intent(this, TumultObscur.class);
				startActivity(intent);
				return true;

			// Go to notes activity
			case R.id.menu_notes:
				// Track event
				if (analytics != null) {
					analytics.logEvent(baseContext, "High menu", "Click", "Notes");
				}

				intent = new Intent(this, RemplJathni.class);
				startActivity(intent);
				return true;

			// Store
			case R.id.menu_store:
				// Track event
				if (analytics != null) {
					analytics.logEvent(baseContext, "High menu", "Click", "Store");
				}

				preferenceStore.openLink(baseContext, "str");
				return true;

			// Videos
			case R.id.menu_video:
				// Track event
				if (analytics != null) {
					analytics.logEvent(baseContext, "High menu", "Click", "Video");
				}

				preferenceStore.openLink(baseContext, "vid");
				return true;

			// Go home activity
			case R.id.menu_home:
				// Track event
				if (analytics != null) {
					analytics.logEvent(baseContext, "High menu", "Click", "Home");
				}

				// Go to home view
				intent = new Intent(this, DivisCommett.class);
				startActivity(intent);
				return true;

			// Remove ads
			case R.id.menu_ads:
				// Track event
				if (analytics != null) {
					analytics.logEvent(baseContext, "High menu", "Click", "Remove ads");
				}

				// Does nothing when either of the two string resources is empty.
				if (baseContext.getResources().getString(R.string.grecutUrcp).equals("") || baseContext.getResources().getString(R.string.rseduisLodebar).equals(""))
					return true;

				intent = new Intent(this, FavorabPharao.class);
				startActivity(intent);
				return true;

			// Send feedback
			case R.id.menu_feedback:
				// Track event
				if (analytics != null) {
					analytics.logEvent(baseContext, "High menu", "Click", "Feedback");
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.qsolenniGardera)}); // recipients
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.pdormaSavance) + ": " + getPackageName());
				// The message/rfc822 type steers the chooser toward email apps.
				i.setType("message/rfc822");
				final Intent emailIntent = Intent.createChooser(i, getResources().getString(R.string.ntbsfrMjdhq));

				startActivity(emailIntent);

				return true;

			// Back button/picture
			case android.R.id.home:
				// Handles the up arrow as a back press and still passes the item to the
				// superclass.
				onBackPressed();
				return super.onOptionsItemSelected(item);

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Font size, update it if changed on settings menu
		String fontScale = "1." + fontSize + "f";
		// The scale string is built from fontSize; for example 5 gives "1.5f", parsed as 1.5, and
		// 12 gives "1.12f", parsed as 1.12. parseFloat accepts the trailing f, and fontSize is
		// read only in onCreate.
		preferenceStore.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontScale));

		// Reset value on resume
		prefs.edit().putString("ExtraData", "").apply();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished() is closing.
		if (favoritesAdapter != null) {
			// Detach the cursor from the adapter and close it
			Cursor oldCursor = favoritesAdapter.swapCursor(null);

			// Closes the cursor the adapter held once it is detached, so it is not left open after
			// the loader resets.
			if (oldCursor != null)
				oldCursor.close();
		}
	}
}
