package subscribers.usub;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.q;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.t;

public class SlidePagerAdapter extends q {

    private Integer[] slideImages = {R.drawable.slide1, R.drawable.slide2, R.drawable.slide3, R.drawable.slide4};
    private Context context;
    private LayoutInflater inflater;

    public SlidePagerAdapter(Context context){
        this.context = context;
    }

    @Override
    public int a() {
        return slideImages.length;
    }

    @Override
    public boolean a(View view, Object o) {
        return (view == o);
    }

    @Override
    public Object a(final ViewGroup container, final int position){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_layout,null);

        ImageView imageView = view.findViewById(R.id.imageView);
        TextView welcomeText = view.findViewById(R.id.txt_welcome);
        t.a(context).a(slideImages[position]).a(imageView);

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

        ((ViewPager) container).addView(view,0);
        return view;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }


}
