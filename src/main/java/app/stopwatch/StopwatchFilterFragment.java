/*
 * Builds a menu screen from a layout and wires each of its eight rows so that a click calls a
 * matching show method on MainActivity. After wiring, it walks the rows under the main-controls
 * container and paints plain separator views in the theme's accent colour. Every listener looks up
 * getActivity() at click time, so it uses the fragment's current host.
 */
package app.stopwatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;

import app.theme.AppTheme;

/**
 * Menu whose entries each forward to MainActivity. getActivity() must be a MainActivity, or every click
 * throws ClassCastException.
 */
public class StopwatchFilterFragment extends Fragment
{
	private View rootView;
    private boolean initialized = false;
	
	public StopwatchFilterFragment()
	{
	}

	/**
	 * Inflates a fresh view on each call and stores it in rootView, so the listeners and colours
	 * are applied again whenever the view is rebuilt.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflating through the activity's context makes the layout use the activity's theme
		// rather than the context passed in.
		inflater = inflater.cloneInContext(getActivity());
		// A null parent means the view is not attached here; the fragment manager adds the
		// returned view to the container.
		rootView = inflater.inflate(R.layout.stopwatch_filter_fragment, null);
		 LinearLayout llCars = rootView.findViewById(R.id.llCars);
		 LinearLayout llDrivers = rootView.findViewById(R.id.llDrivers);
		 LinearLayout llCalendar = rootView.findViewById(R.id.llCalendar);
		 LinearLayout llObdii = rootView.findViewById(R.id.llObdii);
		 LinearLayout llMap = rootView.findViewById(R.id.llMap);
		 LinearLayout llPlugins = rootView.findViewById(R.id.llPlugins);
		 LinearLayout llSettings = rootView.findViewById(R.id.llSettings);
		 LinearLayout llHelp = rootView.findViewById(R.id.llHelp);
		 llCars.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity)getActivity()).showCarList();
			}
		});
        llDrivers.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).showUserList();
            }
        });
        llCalendar.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				((MainActivity)getActivity()).showCalendar();
            }
        });
        llObdii.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).showSpeedometer();
            }
        });
        llMap.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).showLiveMap();
            }
        });
        llPlugins.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).showPlugins();
            }
        });
        llSettings.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).showSettings();
            }
        });
        llHelp.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).showHelp();
            }
        });

		LinearLayout llMainControls = (LinearLayout) rootView.findViewById(R.id.llMainControls);

		// Only direct children that are LinearLayouts are examined, and within each only the first
		// two child positions are checked.
		for (int i = 0; i < llMainControls.getChildCount(); i++)
		{
			View v = llMainControls.getChildAt(i);
			if (v instanceof LinearLayout)
			{
				LinearLayout ll = (LinearLayout)v;
				View vvv = ll.getChildAt(1);
				// The exact class test matches plain View instances only, so a TextView or
				// ImageView at that position keeps its own background.
				if (vvv != null && vvv.getClass().equals(View.class))
				{
					// getColor(int) takes a resource id, so the value from AppTheme is used as a
					// colour resource, not as a packed ARGB colour.
					vvv.setBackgroundColor(getResources().getColor(AppTheme.getInstance(getActivity()).getAccentColor()));
				}
				View vv = ll.getChildAt(0);
				if (vv != null && vv.getClass().equals(View.class))
				{
					vv.setBackgroundColor(getResources().getColor(AppTheme.getInstance(getActivity()).getAccentColor()));
				}
			}
		}


		return rootView;
	}
}
