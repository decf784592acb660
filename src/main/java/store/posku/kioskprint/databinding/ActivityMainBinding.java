package store.posku.kioskprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.posku.kioskprint.R;

/**
 * A view binding class for the layout file activity_main. Provides direct reference to any views that have an ID.
 */
public final class ActivityMainBinding implements ViewBinding {
    // Root view of the layout.
    private final ConstraintLayout rootView;

    // Reference to swipeRefresh view.
    public final SwipeRefreshLayout swipeRefresh;
    // Reference to webView view.
    public final WebView webView;

    private ActivityMainBinding(ConstraintLayout constraintLayout, SwipeRefreshLayout swipeRefresh, WebView webView) {
        this.rootView = constraintLayout;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @Override
    // Return the root view of the layout.
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    // Inflate the layout and bind views.
    // Return the inflated binding instance.
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout params are not generated from a container.
        return inflate(inflater, null, false);

    }

    // Inflate the layout and bind views.
    // Return the inflated binding instance.
    public static ActivityMainBinding inflate(LayoutInflater layoutInflater, ViewGroup parentView, boolean attachToParentView) {
        // Passing the parent with attach false lets it generate layout params for the root, and
        // the view is added separately afterwards. attachToParentView true with a null parent
        // fails at addView.
        View view = layoutInflater.inflate(R.layout.activity_main, parentView, false);
        if (attachToParentView) {
            parentView.addView(view);
        }
        return bind(view);
    }

    // Bind the layout to the already-inflated view object.
    // Return a new instance of this binding class.

    public static ActivityMainBinding bind(View view) {
        int index = R.id.swipeRefresh;
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(view, index);

        if (swipeRefreshLayout != null) {
            // index is updated before each lookup, so the exception names whichever view was
            // absent first, swipeRefresh before webView.
            index = R.id.webView;
            WebView webView = (WebView) ViewBindings.findChildViewById(view, index);

            if (webView != null) {
                // The cast requires the layout root to be a ConstraintLayout. Any other root
                // throws ClassCastException here.
                return new ActivityMainBinding((ConstraintLayout) view, swipeRefreshLayout, webView);
            }
        }

        // Report the ID of the first missing view.
        String errorResourceId = view.getResources().getResourceName(index);
        throw new NullPointerException("Missing required view with ID: ".concat(errorResourceId));
    }
}
