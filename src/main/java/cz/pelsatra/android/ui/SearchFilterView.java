/*
 * Presents a search form of four sex toggles, an age button and a locality button, and keeps the
 * current choices in one UserFilter. When the search button is pressed, it hands a copy of that
 * filter to a UserSearchListener. On construction it inflates its layout, wires the buttons and
 * restores the last sex, age and locality from private SharedPreferences. It writes them back on
 * search and whenever view state is saved. Age and locality are not picked here: their buttons
 * pass the id in their tag to the listener, which is expected to call setAge or setLocality back.
 */
package cz.pelsatra.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import cz.pelsatra.android.domain.Age;
import cz.pelsatra.android.domain.Configuration;
import cz.pelsatra.android.domain.Locality;
import cz.pelsatra.android.domain.Sex;
import cz.pelsatra.android.domain.UserFilter;
import cz.pelsatra.android.util.Preconditions;
import cz.pelsatra.android.util.Utils;
import cz.obrirel.lide.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFilterView extends FrameLayout {

    /**
     * Callbacks to the host. onUserSearch gets a copy of the filter, while the two show methods
     * receive the id held in the matching button's tag, which is null when nothing is chosen.
     */
    public static interface UserSearchListener {



        public void onUserSearch(UserFilter userFilter);

        public void showAgeChooser(Integer ageId);

        public void showLocalityChooser(String localityUrlId);

    }

    /**
     * Preference keys; STATE_SEX has the same value as the literal "sexId" key used when reading
     * and writing the sex.
     */
    public static final String STATE_AGE= "ageId";
    public static final String STATE_DISTRICT = "districtId";
    public static final String STATE_REGION = "regionId";
    public static final String STATE_SEX = "sexId";

    /**
     * Toggles in registration order WOMAN, MAN, LESBIAN, GAY; getSexId returns the first checked
     * one in this order.
     */
    private List<ToggleButton> btnSexList = new ArrayList<ToggleButton>();

    private Button btnAge;
    private Button localityChooser;
    private Configuration configuration;
    private Button btnSearch;
    private UserSearchListener userSearchListener;
    /**
     * The single mutable filter that every handler writes into; getUserFilter hands out a separate
     * object built from it.
     */
    private UserFilter userFilter = new UserFilter();

    /**
     * Acts only when a toggle becomes checked, so unchecking changes nothing in the filter. It
     * copies the toggle's numeric sex id into the filter, then restyles the search button.
     */
    private CompoundButton.OnCheckedChangeListener onSexChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                Sex.Id sexId = (Sex.Id) buttonView.getTag();
                userFilter.setSexId(configuration.getSex(sexId).getIdNumeric());
                updateSexDependencies(sexId);
            }
        }
    };


    public SearchFilterView(final Context context, UserSearchListener userSearchListener, Configuration configuration) {
        super(context);
        this.userSearchListener = userSearchListener;
        this.configuration = configuration;
        init(context);
    }

    /**
     * Order matters here. Toggles are registered before setSexId iterates them, and btnAge and
     * btnSearch are looked up before setSexId may fire onSexChangedListener, which reaches both
     * through updateSexDependencies.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_filter, this, true);
        setId(Utils.generateViewId());
        Resources r = getResources();

        assert r != null;

        initToggle(R.id.btn_woman, Sex.Id.WOMAN);
        initToggle(R.id.btn_man, Sex.Id.MAN);
        initToggle(R.id.btn_lesbian, Sex.Id.LESBIAN);
        initToggle(R.id.btn_gay, Sex.Id.GAY);

        btnAge = (Button) findViewById(R.id.age);
        btnAge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSearchListener.showAgeChooser((Integer) v.getTag());
            }
        });

        localityChooser = (Button) findViewById(R.id.locality);
        localityChooser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userSearchListener.showLocalityChooser((String) v.getTag());
            }
        });

        btnSearch = (Button) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                savePreferences();
                if(userSearchListener != null) {
                    userSearchListener.onUserSearch(getUserFilter());
                } 
            }
        });

        SharedPreferences prefs = getSharedPreferences();

        // Sex falls back to the configured default when nothing was stored. setSexId checks the
        // matching toggle, which through the listener also restyles the search button.
        long sexId = prefs.getLong("sexId", configuration.getDefaultSex().getIdNumeric());
        setSexId(configuration.findSexById((int)sexId ).getId());
        updateSexDependencies(getSexId());

        // -1 marks a missing stored age. When neither the stored id nor the configured default
        // resolves, the button is blanked and the filter age is 0.
        long ageId = prefs.getLong(STATE_AGE, -1L);
        Age age = configuration.findAgeById((int)ageId);
        if(age == null) {
            age = configuration.getDefaultAgeDef();
        }
        if(age == null) {
            btnAge.setText("");
            btnAge.setTag(null);
            userFilter.setAgeId(0L);

        } else {
            btnAge.setTag(age.getId());
            btnAge.setText(age.getTitle());
            userFilter.setAgeId(age.getId());
        }

        // The presence of the district key decides the branch. Region and district are looked up
        // together; otherwise the configured default locality URL id is resolved straight into the
        // filter.
        if(prefs.contains(STATE_DISTRICT)) {
            Locality locality = configuration.findLocality(prefs.getLong(STATE_REGION, 0), prefs.getLong(STATE_DISTRICT, 0));
            userFilter.setLocality(locality);
        } else {
            configuration.resolveLocality(configuration.getDefaultLocalityUrlId(), userFilter);
        }
        // Label and tag are derived from whatever ended up in the filter, so both restore paths
        // display the same way. The tag keeps the URL id later handed to showLocalityChooser.
        Locality locality = configuration.findLocality(userFilter);
        if(locality != null) {
            localityChooser.setText(locality.getName());
            localityChooser.setTag(locality.getUrlId());
        } else {
            localityChooser.setText("");
            localityChooser.setTag(null);
        }


    }

    private Drawable getDrawable(int resId) {
        return getResources().getDrawable(resId);
    }

    /**
     * Reads the age id back from the button tag, so the button, not the filter, is where the
     * selected age lives.
     */
    private Age getAge() {
        Integer ageId = (Integer) btnAge.getTag();
        return configuration.findAgeById(ageId);
    }

    /**
     * Called back by the host after its locality chooser; an unknown URL id blanks the button and
     * passes null to the filter.
     */
    public void setLocality(String localityUrlId) {
        Locality locality = configuration.findLocality(localityUrlId);
        if(locality == null ) {
            localityChooser.setText("");
            localityChooser.setTag(null);
        } else {
            localityChooser.setText(locality.getName());
            localityChooser.setTag(localityUrlId);
        }
        if(userFilter != null) {
            userFilter.setLocality(locality);
        }

    }

    /**
     * The filter always takes the given ageId, even when it matches no Age and the button is
     * blanked.
     */
    public void setAge(int ageId) {
        Age age = configuration.findAgeById(ageId);
        if(age == null) {
            btnAge.setText("");
            btnAge.setTag(null);
        } else {
            btnAge.setText(age.getTitle());
            btnAge.setTag(age.getId());
        }
        if(userFilter != null) {
            userFilter.setAgeId(ageId);
        }
    }

    /**
     * WOMAN and LESBIAN share the "girl" label, MAN and GAY the "man" label, and each has its own
     * background. Afterwards the filter age is re-synced from the button tag, or set to 0 if there
     * is none.
     */
    private void updateSexDependencies(Sex.Id sexId) {

        switch (sexId) {
        case MAN:
            btnSearch.setBackgroundDrawable(getDrawable(R.drawable.btn_bg_man));
            btnSearch.setText(getContext().getString(R.string.btn_search_man));
            break;
        case WOMAN:
            btnSearch.setBackgroundDrawable(getDrawable(R.drawable.btn_bg_woman));
            btnSearch.setText(getContext().getString(R.string.btn_search_girl));
            break;
        case LESBIAN:
            btnSearch.setBackgroundDrawable(getDrawable(R.drawable.btn_bg_lesbian));
            btnSearch.setText(getContext().getString(R.string.btn_search_girl));
            break;
        case GAY:
            btnSearch.setBackgroundDrawable(getDrawable(R.drawable.btn_bg_gay));
            btnSearch.setText(getContext().getString(R.string.btn_search_man));
            break;
        }
        Age age = getAge();
        userFilter.setAgeId(age == null ? 0: age.getId());

    }

    /**
     * Persists the current filter whenever the framework saves view state, so a restored view
     * starts from the same choices.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        savePreferences();
        return super.onSaveInstanceState();
    }

    /**
     * commit writes synchronously, and all four values come from userFilter. After the first save
     * the district key exists, so later restores in init always take the stored-locality branch.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = Preconditions.checkNotNull(getSharedPreferences().edit(), "shared preferences editor");
        Preconditions.checkNotNull(userFilter, "userFilter");

        editor.putLong("sexId", userFilter.getSexId());
        editor.putLong(STATE_AGE, userFilter.getAgeId());
        editor.putLong(STATE_DISTRICT, userFilter.getDistrictId());
        editor.putLong(STATE_REGION, userFilter.getRegionId());
        editor.commit();
    }

    /**
     * One preferences file named after this class, opened in mode 0, which is private to the app.
     */
    private SharedPreferences getSharedPreferences() {
        return Preconditions.checkNotNull(getContext(), "context is null").getSharedPreferences(SearchFilterView.class.getName(), 0);
    }

    /**
     * Returns null when no toggle is checked.
     */
    private Sex.Id getSexId() {
        for (ToggleButton btn : btnSexList) {
            if(btn.isChecked()) {
                return (Sex.Id)btn.getTag();
            }
        }
        return null;
    }

    /**
     * Checks only the first toggle whose tag equals sexId and leaves the others as they are. The
     * filter is then set directly, to 0 when the configuration has no such sex.
     */
    private void setSexId(Sex.Id sexId) {
        for (ToggleButton btn : btnSexList) {
            if(sexId.equals(btn.getTag())) {
                if(!btn.isChecked()) {
                    btn.setChecked(true);
                } 
                break;
            }
        }

        Sex sex = configuration.getSex(sexId);
        userFilter.setSexId(sex == null ? 0 : sex.getIdNumeric());
    }

    private void initToggle(int id, Sex.Id sexId) {
        ToggleButton btn = (ToggleButton) findViewById(id);
        btn.setTag(sexId);
        btn.setOnCheckedChangeListener(onSexChangedListener);
        btnSexList.add(btn);
    }

    /**
     * Returns a new UserFilter built from the current one, so the caller never holds the field
     * itself.
     */
    public UserFilter getUserFilter() {
        return new UserFilter(userFilter);
    }
}
