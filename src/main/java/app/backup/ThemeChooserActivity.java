/*
 * Shows a screen for picking one of five color themes in a light or dark variant, saving each pick
 * through AppPreferences and previewing it at once. onCreate wires five tagged tabs and two option
 * views; each click stores a theme string made of the tab's digit tag, with "Dark" appended for
 * the dark variant, then calls applyTheme to recolor the screen. The selected tab and the active
 * variant are marked only by margins, and tab clicks read the light option's margin back to learn
 * the current variant. Leaving through the button or Back starts the activity named in the
 * launching intent, if one was given.
 */
package app.backup;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.AppTheme;
import app.theme.Theme0Light;
import app.theme.Theme1Light;
import app.theme.Theme2Light;
import app.theme.Theme3Light;
import app.theme.Theme4Light;

import app.route.AppPreferences;

import app.ids.ResIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.dravavik.freelogbook.R;

public abstract class ThemeChooserActivity extends AppCompatActivity {

	/**
	 * Holds tab1 to tab5 in that order, so the first-match search in onCreate tests the tags "2",
	 * "0", "1", "3", "4" in turn.
	 */
	List tabViews = new ArrayList();
	TextView descriptionTextView;
	protected TextView previewView;
	LinearLayout rootLayout;
	TextView labelTextView;

	private TextView lightOptionView;
	private TextView darkOptionView;
	private TextView selectedTab;
	private Button themeButton;
	/**
	 * Margins in pixels: a selected view gets wideMargin on its left and right and narrowMargin
	 * above and below, while an unselected view gets narrowMargin on every side.
	 */
	private final int wideMargin = 75;
	private final int narrowMargin = 5;
	/**
	 * Fully qualified class name of the activity to open on exit; it stays null without an
	 * ACTIVITY extra, and then launchTargetActivity starts nothing.
	 */
	String activityName = null;
	private String packageName = null;

	@Override
	public void onBackPressed() {
		launchTargetActivity();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_theme_chooser);

		previewView = (TextView) findViewById(ResIds.preview);

		if (getIntent() != null) {
			if (getIntent().hasExtra("ACTIVITY")) {
				this.activityName = getIntent().getStringExtra("ACTIVITY");
			}

			if (getIntent().hasExtra("PACKAGE")) {
				this.packageName = getIntent().getStringExtra("PACKAGE");
			}
		}

		lightOptionView = (TextView) findViewById(ResIds.lightOption);
		darkOptionView = (TextView) findViewById(ResIds.darkOption);

		// Light starts out marked and dark unmarked; the applyTheme call at the end of onCreate
		// then sets both from the stored theme.
		android.widget.LinearLayout.LayoutParams params1 = (android.widget.LinearLayout.LayoutParams) lightOptionView
				.getLayoutParams();
		params1.setMargins(wideMargin, narrowMargin, wideMargin, narrowMargin);
		lightOptionView.setLayoutParams(params1);

		android.widget.LinearLayout.LayoutParams params2 = (android.widget.LinearLayout.LayoutParams) darkOptionView
				.getLayoutParams();
		params2.setMargins(narrowMargin, narrowMargin, narrowMargin, narrowMargin);
		darkOptionView.setLayoutParams(params2);

		labelTextView = (TextView) findViewById(ResIds.label);
		descriptionTextView = (TextView) findViewById(ResIds.description);
		rootLayout = (LinearLayout) findViewById(ResIds.root);

		lightOptionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores the tab's digit with no Dark suffix, e.g. tab "3" stores "3".
				String tabTag = selectedTab.getTag().toString();
				AppPreferences.setCalendarTheme(ThemeChooserActivity.this, tabTag);
				applyTheme(tabTag);
			}
		});

		darkOptionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String dark = "Dark";
				// The same tab stores "3Dark" here.
				String tabTag = selectedTab.getTag().toString() + dark;
				AppPreferences.setCalendarTheme(ThemeChooserActivity.this, tabTag);
				applyTheme(tabTag);
			}
		});

		TextView tab1 = (TextView) findViewById(ResIds.themeTab2);
		TextView tab2 = (TextView) findViewById(ResIds.themeTab0);
		TextView tab3 = (TextView) findViewById(ResIds.themeTab1);
		TextView tab4 = (TextView) findViewById(ResIds.themeTab3);
		TextView tab5 = (TextView) findViewById(ResIds.themeTab4);

		// The variable names do not follow the tags: tab1 carries "2" and tab2 carries "0".
		tab2.setTag("0");
		tab3.setTag("1");
		tab1.setTag("2");
		tab4.setTag("3");
		tab5.setTag("4");

		// With nothing stored, theme "2" (light) is chosen and saved at once, so later reads agree
		// with the screen.
		String theme = AppPreferences.getCalendarTheme(this);
		if (theme == null) {
			String themeName = "2";
			theme = themeName;
			AppPreferences.setCalendarTheme(this, themeName);
		}

		themeButton = (Button) findViewById(ResIds.themeButton);
		themeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchTargetActivity();
				finish();
			}
		});

		// set up tabs

		tabViews.add(tab1);
		tabViews.add(tab2);
		tabViews.add(tab3);
		tabViews.add(tab4);
		tabViews.add(tab5);

		for (Iterator iterator = tabViews.iterator(); iterator.hasNext();) {
			TextView tab = (TextView) iterator.next();
			// Matching is by substring, so a stored "3Dark" selects the tab tagged "3".
			if (theme.contains(tab.getTag().toString())) {
				selectedTab = tab;
				break;
			}
		}
		// A stored value containing none of the digits 0 to 4 falls back to the tab tagged "3".
		if (selectedTab == null) {
			selectedTab = tab4;
		}

		for (Iterator iterator = tabViews.iterator(); iterator.hasNext();) {
			TextView tab = (TextView) iterator.next();
			LinearLayout.LayoutParams paramsTab = (LinearLayout.LayoutParams) tab.getLayoutParams();
			if (tab == selectedTab) {
				paramsTab.setMargins(wideMargin, narrowMargin, wideMargin, narrowMargin);
			} else {
				paramsTab.setMargins(narrowMargin, narrowMargin, narrowMargin, narrowMargin);
			}
			tab.setLayoutParams(paramsTab);

			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedTab = (TextView) v;
					String tabTag = selectedTab.getTag().toString();
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lightOptionView.getLayoutParams();
					// A wide left margin on the light option means light is active, so the new tab
					// keeps the current variant, e.g. clicking tab "1" while dark stores "1Dark".
					if (params.leftMargin != wideMargin) {
						String dark = "Dark";
						tabTag += dark;
					}
					AppPreferences.setCalendarTheme(ThemeChooserActivity.this, tabTag);

					// Moves the wide margins to the clicked tab and narrows all the others, so
					// exactly one tab stays marked.
					for (Iterator iterator = tabViews.iterator(); iterator.hasNext();) {
						TextView tab = (TextView) iterator.next();
						LinearLayout.LayoutParams paramsTab = (LinearLayout.LayoutParams) tab.getLayoutParams();
						if (tab != v) {
							paramsTab.setMargins(narrowMargin, narrowMargin, narrowMargin, narrowMargin);
						} else {
							paramsTab.setMargins(wideMargin, narrowMargin, wideMargin, narrowMargin);
						}
						tab.setLayoutParams(paramsTab);
					}

					applyTheme(tabTag);
				}
			});
		}

		applyTheme(theme);
	}

	/**
	 * Picks the handler for the first digit found, checked from 0 to 4, e.g. "4Dark" gives
	 * Theme4Light; a tag with none of these digits gets Theme3Light, and the Dark suffix does not
	 * affect the choice.
	 */
	private AppTheme createThemeHandler(String tag) {

		if (tag.contains("0")) {
			return new Theme0Light(this);
		} else if (tag.contains("1")) {
			return new Theme1Light(this);
		} else if (tag.contains("2")) {
			return new Theme2Light(this);
		} else if (tag.contains("3")) {
			return new Theme3Light(this);
		} else if (tag.contains("4")) {
			return new Theme4Light(this);
		}

		// Fall back to theme 3
		return new Theme3Light(this);
	}

	private void applyTheme(String tabTag) {
		// The light background is set first and the dark branch overrides it, so switching back to
		// light restores it.
		rootLayout.setBackgroundColor(getResources().getColor(R.color.color_background));
		// The dark branch swaps background and text colors and moves the wide margins to the dark
		// option; the light branch does the reverse, and these margins are what the tab listener
		// reads.
		if (tabTag.contains("Dark")) {
			rootLayout.setBackgroundColor(getResources().getColor(R.color.color_foreground));

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lightOptionView.getLayoutParams();
			params.setMargins(narrowMargin, narrowMargin, narrowMargin, narrowMargin);
			lightOptionView.setLayoutParams(params);

			LinearLayout.LayoutParams paramsDark = (LinearLayout.LayoutParams) darkOptionView.getLayoutParams();
			paramsDark.setMargins(wideMargin, narrowMargin, wideMargin, narrowMargin);
			darkOptionView.setLayoutParams(paramsDark);

			labelTextView.setTextColor(getResources().getColor(R.color.color_background));
			descriptionTextView.setTextColor(getResources().getColor(R.color.color_background));
		} else {
			labelTextView.setTextColor(getResources().getColor(R.color.color_foreground));
			descriptionTextView.setTextColor(getResources().getColor(R.color.color_foreground));

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lightOptionView.getLayoutParams();
			params.setMargins(wideMargin, narrowMargin, wideMargin, narrowMargin);
			lightOptionView.setLayoutParams(params);

			LinearLayout.LayoutParams paramsDark = (LinearLayout.LayoutParams) darkOptionView.getLayoutParams();
			paramsDark.setMargins(narrowMargin, narrowMargin, narrowMargin, narrowMargin);
			darkOptionView.setLayoutParams(paramsDark);
		}

		AppTheme themeColors = createThemeHandler(tabTag);

		previewView.setBackgroundColor(getResources().getColor(themeColors.getAccentColor().intValue()));

		// From API 21 the button gets a flat color, below that a drawable; for tags built here
		// (one digit, optionally followed by Dark) exactly one digit branch runs, and it also sets
		// the status bar color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (tabTag.contains("0")) {
				themeButton.setBackgroundColor(getResources().getColor(R.color.color_theme0));
				applyStatusBarColor(R.color.color_theme0);
			}
			if (tabTag.contains("1")) {
				themeButton.setBackgroundColor(getResources().getColor(R.color.color_theme1));
				applyStatusBarColor(R.color.color_theme1);
			}
			if (tabTag.contains("2")) {
				themeButton.setBackgroundColor(getResources().getColor(R.color.color_theme2));
				applyStatusBarColor(R.color.color_theme2);
			}
			if (tabTag.contains("3")) {
				themeButton.setBackgroundColor(getResources().getColor(R.color.color_theme3));
				applyStatusBarColor(R.color.color_theme3);
			}
			if (tabTag.contains("4")) {
				themeButton.setBackgroundColor(getResources().getColor(R.color.color_theme4));
				applyStatusBarColor(R.color.color_theme4);
			}
		} else {
			if (tabTag.contains("0")) {
				themeButton.setBackgroundResource(R.drawable.theme_button0);
				applyStatusBarColor(R.color.color_theme0);
			}
			if (tabTag.contains("1")) {
				themeButton.setBackgroundResource(R.drawable.theme_button1);
				applyStatusBarColor(R.color.color_theme1);
			}
			if (tabTag.contains("2")) {
				themeButton.setBackgroundResource(R.drawable.theme_button2);
				applyStatusBarColor(R.color.color_theme2);
			}
			if (tabTag.contains("3")) {
				themeButton.setBackgroundResource(R.drawable.theme_button3);
				applyStatusBarColor(R.color.color_theme3);
			}
			if (tabTag.contains("4")) {
				themeButton.setBackgroundResource(R.drawable.theme_button4);
				applyStatusBarColor(R.color.color_theme4);
			}
		}
	}

	/**
	 * Window.setStatusBarColor exists only from API 21, so older devices skip it.
	 */
	private void applyStatusBarColor(int colorId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Resources resources = getResources();
			int color = resources.getColor(colorId);
			getWindow().setStatusBarColor(color);
		}
	}

	private void launchTargetActivity() {
		if (activityName != null) {
			Intent prefsIntent = new Intent();
			if (this.packageName == null) {
				// Derive the package from the activity class name when none was given
				try {
					// Uses the package of the class if it can be loaded here; if that fails, the
					// text before the last dot is used, e.g. "a.b.Main" gives "a.b".
					this.packageName = Class.forName(activityName).getPackage().getName();
				} catch (Exception ex) {
					this.packageName = activityName.substring(0, activityName.lastIndexOf("."));
				}
			}
			prefsIntent.setComponent(new ComponentName(packageName, activityName));
			startActivity(prefsIntent);
			finish();
		}
	}

}
