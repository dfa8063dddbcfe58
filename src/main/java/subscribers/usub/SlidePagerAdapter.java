/*
 * Supplies the four intro slides to a ViewPager, and each page pairs one drawable from slideImages
 * with its caption string. Pages are plain views that serve as their own keys, so instantiateItem
 * returns the view it added and destroyItem removes that same view.
 */
package subscribers.usub;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class SlidePagerAdapter extends PagerAdapter {

    /**
     * The page count follows this array's length, so adding an image also needs a matching caption
     * case below.
     */
    private Integer[] slideImages = {R.drawable.slide1, R.drawable.slide2, R.drawable.slide3, R.drawable.slide4};
    private Context context;
    private LayoutInflater inflater;

    public SlidePagerAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        return slideImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // This works because instantiateItem returns the page view itself as the key.
        return (view == o);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_layout,null);

        ImageView imageView = view.findViewById(R.id.imageView);
        TextView welcomeText = view.findViewById(R.id.txt_welcome);
        Picasso.with(context).load(slideImages[position]).into(imageView);

        // A position with no case keeps the layout's default text.
        switch (position){
            case 0 : welcomeText.setText(R.string.slide1);
                break;

            case 1 : welcomeText.setText(R.string.slide2);
                break;

            case 2 : welcomeText.setText(R.string.slide3);
                break;

            case 3 : welcomeText.setText(R.string.slide4);
                break;
        }

        // The page is inserted at child index 0 of the container.
        container.addView(view,0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


}
