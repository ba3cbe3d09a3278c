/*
 * A FrameLayout that, as soon as it is built, adds a new FragmentMainMenu through the activity's
 * fragment helper and passes itself as the target view. Every constructor's context must be a
 * MainActivity because init casts it, and each construction adds another fragment instance.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.fragment.FragmentMainMenu;

public class MainMenuFragmentView extends FrameLayout{

    public MainMenuFragmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MainMenuFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainMenuFragmentView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        /*
         * При инициализации вью подключаю фрагмент в данное вью
         */
        MainActivity mainActivity = (MainActivity) context;
        final FragmentMainMenu fragment = new FragmentMainMenu();
        mainActivity.getFragmentHelper().addFragment(fragment, FragmentMainMenu.TAG, this);
    }
}
