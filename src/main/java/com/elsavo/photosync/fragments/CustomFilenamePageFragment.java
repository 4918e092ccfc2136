/*
 * Shows one tab page of filename variables in a single-column list. The page number arrives in the
 * fragment arguments and picks which variables the adapter shows. Tapping a row with a non-empty
 * key returns that key to the host activity as the format_string extra with RESULT_OK, then
 * finishes the activity.
 */
package com.elsavo.photosync.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.SimpleItemClickSupport;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.CustomFilenameVariableAdapter;
import com.elsavo.photosync.widgets.PhotoSyncGridLayoutManager;

public class CustomFilenamePageFragment extends Fragment {

    public static final String ARG_PAGE = "ARG_PAGE";

    private int mPage;
    
    private RecyclerView recyclerView;
    private CustomFilenameVariableAdapter recyclerViewAdapter;
    private PhotoSyncGridLayoutManager recylerViewLayoutManager;

    /**
     * The page is stored in the arguments, which the framework restores, so the value survives
     * when the fragment is recreated.
     */
    public static CustomFilenamePageFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        CustomFilenamePageFragment fragment = new CustomFilenamePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only when the fragment comes from newInstance; newInstance(1)
        // gives adapter page 0.
        mPage = getArguments().getInt(ARG_PAGE)-1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.custom_filename_tab, container, false);
        
    	recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        SimpleItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                 new SimpleItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                            // The adapter is assigned further down, but clicks can only happen
                            // once rows are shown, and by then it is set.
                            String formatString = recyclerViewAdapter.keyAtPosition(position);
                            // Rows with an empty key are ignored, so tapping them neither sets a
                            // result nor closes the screen.
                            if (formatString.length()>0) {
                                Intent data=new Intent();
                                data.putExtra("format_string",formatString);
                                getActivity().setResult(Activity.RESULT_OK, data);
                                getActivity().finish();
                            }
                        }
                }
        );
        recyclerView.setItemAnimator(null);
        // A span count of 1 lays the variables out in one column.
        recylerViewLayoutManager = new PhotoSyncGridLayoutManager(getActivity(), 1);  
        recyclerView.setLayoutManager(recylerViewLayoutManager);  
        
        recyclerViewAdapter = new CustomFilenameVariableAdapter(mPage);
        recyclerView.setAdapter(recyclerViewAdapter);  
        

        return rootView;
    }
}
