/*
 * Pages through a list of image paths, one full-screen ImageView per page, and can remove pages.
 * The activity and its inner adapter share the images list. The delete button removes the current
 * entry and records it in deletedImgs, and notifyDataSetChanged makes the adapter rebuild its
 * pages. finish() packs the recorded entries into the result. Each page loads its picture through
 * MFImageHelper from the URL that getUrl builds.
 */
package com.briroza.platform.framework.view.viewpager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.chongbang.EOP.R;

import java.util.ArrayList;

/**
 * Full-screen pager over the images in the "selectedImgs" extra, opened at "postion". Entries
 * not starting with "http" are upload names and get CommConstants.URL_DOWN in front. With
 * "CanDelete" a delete button removes the current image; on finish the removed entries are
 * returned under "IMAGEVIEWPAGE_DELETE" with result code 33. Tapping an image closes the screen.
 */
public class ImageViewPagerActivity extends Activity {

    public static final int RESULT_DELETE = 33;

    private ViewPager viewPager;
    private ArrayList<String> images;
    /**
     * Removed paths in the order they were deleted. If the same path appears twice in the list and
     * both copies are deleted, it is recorded twice.
     */
    private ArrayList<String> deletedImgs = new ArrayList<String>();
    private boolean canDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.framework_image_view_pager);
        Intent intent = getIntent();
        images = intent.getStringArrayListExtra("selectedImgs");
        canDelete = intent.getBooleanExtra("CanDelete", false);

        viewPager = (ViewPager) findViewById(R.id.framework_image_view_pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        // The adapter must be set first for the start index to take effect; ViewPager clamps an
        // out-of-range index to the existing pages.
        viewPager.setCurrentItem(intent.getIntExtra("postion", 0));

        View btnDelete = findViewById(R.id.framework_image_view_pager_delete);
        if (canDelete) {
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the path at the current index. The pager keeps that index, or moves
                    // to the new last one. For example, deleting b from [a, b, c] at index 1
                    // leaves [a, c] showing c; deleting b from [a, b] shows a.
                    deletedImgs.add(images.remove(viewPager.getCurrentItem()));
                    viewPager.getAdapter().notifyDataSetChanged();
                    // Deleting the last remaining image closes the screen, which also returns the
                    // deletions through finish().
                    if (images.isEmpty()) {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void finish() {
        // A result is set only when something was removed; otherwise the caller gets the default
        // result.
        if (canDelete && !deletedImgs.isEmpty()) {
            Intent data = new Intent();
            data.putStringArrayListExtra("IMAGEVIEWPAGE_DELETE", deletedImgs);
            setResult(RESULT_DELETE, data);
        }
        super.finish();
    }

    private String getUrl(String path) {
        // Any path beginning with "http", which includes https, is used unchanged.
        if (path.startsWith("http")) {
            return path;
        }
        return CommConstants.URL_DOWN + path;
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageViewPagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The ImageView is both the page and the key returned to the pager; isViewFromObject
            // matches them by identity.
            MFImageHelper.setImageView(getUrl(images.get(position)), imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Pages are rebuilt after a delete, since positions shift.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
