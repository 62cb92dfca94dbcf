/*
 * Builds the intro's page list from the permission flags the launching intent carries. It shows
 * one slide fragment per entry in a ViewPager above a Next button, and opens the home screen from
 * the last page. The slides list is filled before the adapter is set, and both getItem and
 * getCount read it, so its order is the page order.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.settings.SliderPageFragment;
import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;

/**
 * The intro: SliderPageFragment pages in a ViewPager, then the home screen. The pages are indexes
 * into SliderPageFragment's fixed slides (0 intro, 1 info, 2 phone state, 3 overlay, 4 autostart,
 * 5 xiaomi, 6 last); a permission slide shows only when the splash reports it missing.
 */
public class ThaboRendi extends AppCompatActivity {

    /**
     * Always starts with 0 and 1 and ends with 6. Only the entries in between depend on the
     * intent.
     */
    private final List<Integer> slides = new ArrayList<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        slides.add(0);
        slides.add(1);
        // The permission extras default to true, so an intent without them shows no permission
        // slide. The device extras default to false. Example: Perm_State false, Is_Xiaomi true and
        // Perm_Xiaomi false, with nothing else set, gives [0, 1, 2, 5, 6], which is five pages.
        if (!intent.getBooleanExtra("Perm_State", true))
            slides.add(2);
        if (!intent.getBooleanExtra("Perm_Overlay", true))
            slides.add(3);
        if (intent.getBooleanExtra("Is_Chinese", false) && !intent.getBooleanExtra("Perm_Chinese", false))
            slides.add(4);
        if (intent.getBooleanExtra("Is_Xiaomi", false) && !intent.getBooleanExtra("Perm_Xiaomi", false))
            slides.add(5);
        slides.add(6);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(this);
        // FragmentStatePagerAdapter attaches its fragments to the pager by view id, so the pager
        // needs a unique one.
        pager.setId(View.generateViewId());
        // The one-argument adapter calls setUserVisibleHint, which the slides rely on
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each slide gets its fixed index and the page total, for example 5 in the
                // five-page case.
                return SliderPageFragment.newInstance(slides.get(position), slides.size());
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button next = new Button(this);
        next.setText(R.string.intro_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last index, 4 in the five-page example, a tap leaves the intro instead of
                // moving to another page.
                if (pager.getCurrentItem() < slides.size() - 1)
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                else
                    openHome();
            }
        });
        root.addView(next, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void openHome() {
        Intent intent = new Intent(this, DivisCommett.class);
        intent.putExtra("bxruqmBenja", "IntroActivity");
        startActivity(intent);
        // Finished so that Back from the home screen does not return to the intro.
        finish();
    }
}
