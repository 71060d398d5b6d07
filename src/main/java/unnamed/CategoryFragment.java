/*
 * Shows a screen of category tiles, each of which opens its own listing activity. onViewCreated
 * looks up ten tiles and two container layouts, registers this fragment as the tiles' click
 * listener, and recolors the containers for the night theme. The lookups must come first because
 * the later steps use those fields. onClick maps the clicked view's id to an activity class and
 * starts it with the enter/exit animations.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelrizo.animetv.activities.AnimeBySeasonActivity;
import com.pelrizo.animetv.activities.AnimeByYearActivity;
import com.pelrizo.animetv.activities.AnimeGenreActivity;
import com.pelrizo.animetv.activities.AnimeJapaneseActivity;
import com.pelrizo.animetv.activities.AnimeLegendActivity;
import com.pelrizo.animetv.activities.AnimeNgoaiActivity;
import com.pelrizo.animetv.activities.AnimeTrailerActivity;
import com.pelrizo.animetv.activities.PhimBoActivity;
import com.pelrizo.animetv.activities.PhimLeActivity;
import com.pelrizo.animetv.activities.UserRecommendActivity;
import com.pelrizo.group.animetv.R;

public class CategoryFragment extends Fragment implements View.OnClickListener {
    /**
     * The tile views are kept only so setClickListeners can attach the listener. titleLayout and
     * mainLayout are the two views applyNightMode recolors.
     */
    private RelativeLayout theLoaiLayout, huyenThoaiLayout, phimBoLayout, muaLayout, namLayout, phimLeLayout, hoatHinhLayout, animeNhatLayout, deXuatLayout, trailerLayout;
    private LinearLayout titleLayout, mainLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_categrory, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        initExtras();
        setClickListeners();
        applyNightMode();
    }

    private void applyNightMode() {
        // Only themeIndex 1 switches to the night colors; any other value keeps the layout's own
        // background.
        if (SiteConfig.themeIndex == 1) {
            // Runs only after bindViews, so both layouts are set when recolored.
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }

    @Override
    public void onClick(View v) {
        // Only ids that setClickListeners registered arrive here. Each case calls
        // overridePendingTransition right after startActivity so the animation applies to that
        // launch. getActivity() supplies the Intent's context, so clicks rely on the fragment
        // still being attached.
        switch (v.getId()) {
            case R.id.lnAnimeNhat: {
                startActivity(new Intent(getActivity(), AnimeJapaneseActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            case R.id.lnDeXuat: {
                startActivity(new Intent(getActivity(), UserRecommendActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            case R.id.lnHoatHinh: {
                startActivity(new Intent(getActivity(), AnimeNgoaiActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            case R.id.lnHuyenThoai: {
                startActivity(new Intent(getActivity(), AnimeLegendActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            case R.id.lnMua: {
                startActivity(new Intent(getActivity(), AnimeBySeasonActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            case R.id.lnNam: {
                startActivity(new Intent(getActivity(), AnimeByYearActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            case R.id.lnPhimBo: {
                startActivity(new Intent(getActivity(), PhimBoActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            case R.id.lnPhimLe: {
                startActivity(new Intent(getActivity(), PhimLeActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            case R.id.lnTheLoai: {
                startActivity(new Intent(getActivity(), AnimeGenreActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            case R.id.lnTrailer: {
                startActivity(new Intent(getActivity(), AnimeTrailerActivity.class));
                getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
                break;
            }
            // Any other view id is ignored.
            default: break;
        }
    }

    public void initExtras(){

    }

    /**
     * findViewById returns null for an id missing from fragment_categrory, and setClickListeners
     * or applyNightMode would then throw on that field.
     */
    public void bindViews(View view){
        theLoaiLayout = view.findViewById(R.id.lnTheLoai);
        hoatHinhLayout = view.findViewById(R.id.lnHoatHinh);
        huyenThoaiLayout = view.findViewById(R.id.lnHuyenThoai);
        muaLayout = view.findViewById(R.id.lnMua);
        phimBoLayout = view.findViewById(R.id.lnPhimBo);
        phimLeLayout = view.findViewById(R.id.lnPhimLe);
        namLayout = view.findViewById(R.id.lnNam);
        trailerLayout = view.findViewById(R.id.lnTrailer);
        animeNhatLayout = view.findViewById(R.id.lnAnimeNhat);
        deXuatLayout = view.findViewById(R.id.lnDeXuat);

        titleLayout = view.findViewById(R.id.lnTitle);
        mainLayout = view.findViewById(R.id.lnMain);
    }

    /**
     * All ten tiles share this fragment as their listener, so onClick's switch on view id picks
     * the target activity. A new tile needs both a line here and a case there.
     */
    public void setClickListeners(){
        theLoaiLayout.setOnClickListener(this);
        hoatHinhLayout.setOnClickListener(this);
        huyenThoaiLayout.setOnClickListener(this);
        muaLayout.setOnClickListener(this);
        phimBoLayout.setOnClickListener(this);
        phimLeLayout.setOnClickListener(this);
        namLayout.setOnClickListener(this);
        trailerLayout.setOnClickListener(this);
        animeNhatLayout.setOnClickListener(this);
        deXuatLayout.setOnClickListener(this);
    }
}
