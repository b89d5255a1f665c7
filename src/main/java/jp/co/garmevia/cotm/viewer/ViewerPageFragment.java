/*
 * Shows one scanned page in a zoomable view, loading the image from a path and turning it by a
 * rotation, both passed as arguments. onViewCreated reads them and finds the view, and
 * onActivityCreated, which runs after it, loads the image with the pager loader of the
 * ViewerFragment two levels up.
 */
package jp.co.garmevia.cotm.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.widget.ImageZoomView;

public class ViewerPageFragment extends Fragment {
    public static final String ARGS_PATH = "path";
    public static final String ARGS_ROTATE= "rotate";
    private ImageZoomView mImageView = null;
    private String mPath = null;
    private Integer mRotate = null;

    public static ViewerPageFragment newInstance(String path, int rotate) {
        ViewerPageFragment fragment = new ViewerPageFragment();

        // Set arguments
        Bundle args = new Bundle();
        args.putString(ViewerPageFragment.ARGS_PATH, path);
        args.putInt(ViewerPageFragment.ARGS_ROTATE, rotate);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewer_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mPath = args.getString(ViewerPageFragment.ARGS_PATH);
        // getInt gives 0 when the key is absent, so mRotate is never null after this.
        mRotate = args.getInt(ViewerPageFragment.ARGS_ROTATE);
        mImageView = (ImageZoomView) view.findViewById(R.id.imageView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        android.support.v4.app.Fragment parent = getParentFragment();
        // The image loads only when this fragment sits in a ViewerPagerFragment inside a
        // ViewerFragment; under any other parent the view stays empty.
        if (parent instanceof ViewerPagerFragment) {
            parent = parent.getParentFragment();
            if (parent instanceof ViewerFragment) {
                ((ViewerFragment) parent).getPagerImageLoader().loadImage(mPath, mImageView);
                mImageView.rotate(mRotate);
            }
        }
    }
}
