/*
 * Wraps another AccessibilityDelegate, held in host.delegate, so that the ScrollableViewPager in
 * host.host is announced as an androidx ViewPager. Most calls are passed straight to the wrapped
 * delegate. Events and node info report the pager as scrollable only when its adapter has more
 * than one page, and the node offers scroll-forward and scroll-backward only in directions the
 * pager can move. Before the node info is handed to the wrapped delegate, screen reader focus,
 * heading, pane title and state description are copied into it, from platform getters on newer
 * releases and from view tags on older ones. performAccessibilityAction tries handlers in a fixed
 * order: custom tagged actions, then the wrapped delegate, then clickable spans, then page
 * scrolling.
 */
package unnamed;

import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.ScrollableViewPager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public final class PagerAccessibilityDelegate extends View.AccessibilityDelegate {
    /**
     * this.host is the holder, this.host.host is the pager, and the View parameter named host in
     * each method is the view being described.
     */
    public final AccessibilityDelegateHolder host;

    public PagerAccessibilityDelegate(AccessibilityDelegateHolder host) {
        this.host = host;
    }

    @Override
    public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        ScrollableViewPager pagerView = this.host.host;
        // The wrapped delegate fills the event first, so the class name and scroll data set
        // afterwards take the place of whatever it set. Example: on page 1 of 3, a scroll event
        // gets item count 3, with 1 as both its from and to index.
        this.host.delegate.onInitializeAccessibilityEvent(host, event);
        event.setClassName("androidx.viewpager.widget.ViewPager");
        PagerAdapter adapter = pagerView.getAdapter();
        boolean scrollable = false;
        if (adapter != null) {
            if (adapter.getCount() > 1) {
                scrollable = true;
            }
        }
        event.setScrollable(scrollable);
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            PagerAdapter adapter2 = pagerView.getAdapter();
            if (adapter2 != null) {
                event.setItemCount(adapter2.getCount());
                event.setFromIndex(pagerView.getCurrentItem());
                event.setToIndex(pagerView.getCurrentItem());
            }
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        // wrap and unwrap return the same underlying info, so values written through info and
        // through nodeInfo end up on one object.
        AccessibilityNodeInfoCompat infoCompat = AccessibilityNodeInfoCompat.wrap(info);
        int marker = ViewSupport.flags;
        int sdk = Build.VERSION.SDK_INT;
        Object stateDescription = null;

        // Screen reader focusable flag
        Object focusable;
        // From API 28 the platform value is read; below that, only a Boolean stored in the view
        // tag counts, and any other tag is treated as unset.
        if (sdk >= 28) {
            focusable = ViewApi28.isScreenReaderFocusable(host);
        } else {
            focusable = host.getTag(R.id.tag_screen_reader_focusable);
            if (!Boolean.class.isInstance(focusable)) {
                focusable = null;
            }
        }
        Boolean focusableValue = (Boolean) focusable;
        int focusableBit;
        if (focusableValue != null && focusableValue) {
            focusableBit = 1;
        } else {
            focusableBit = 0;
        }
        if (sdk >= 28) {
            NodeInfoApi28.setScreenReaderFocusable(info, focusableBit != 0);
        } else {
            BaseBundle extras = info.getExtras();
            if (extras != null) {
                // Below API 28 the compat boolean properties share one int in the extras: bit 1
                // for screen reader focusable and bit 2 for heading. Since & binds tighter than |,
                // this keeps the other bits. Example: stored 3 with focusable false gives 0 | (3 &
                // ~1) = 2.
                extras.putInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY",
                        focusableBit
                        | extras.getInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY",
                        0) & ~1);
            }
        }

        // Heading flag
        Object heading;
        if (sdk >= 28) {
            heading = ViewApi28.isAccessibilityHeading(host);
        } else {
            Object tag = host.getTag(R.id.tag_accessibility_heading);
            heading = Boolean.class.isInstance(tag) ? tag : null;
        }
        Boolean headingValue = (Boolean) heading;
        boolean isHeading = headingValue != null && headingValue;
        if (sdk >= 28) {
            NodeInfoApi28.setHeading(info, isHeading);
        } else {
            BaseBundle extras = info.getExtras();
            if (extras != null) {
                // Same packing for the heading bit. Example: stored 1 with isHeading true gives 2
                // | (1 & ~2) = 3.
                extras.putInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY",
                        (isHeading ? 2 : 0)
                        | extras.getInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY",
                        0) & ~2);
            }
        }

        // Pane title
        Object paneTitle;
        // Pane title follows the same split, API 28 or a CharSequence tag, and is stored under the
        // compat extras key on older releases.
        if (sdk >= 28) {
            paneTitle = ViewApi28.getAccessibilityPaneTitle(host);
        } else {
            paneTitle = host.getTag(R.id.tag_accessibility_pane_title);
            if (!CharSequence.class.isInstance(paneTitle)) {
                paneTitle = null;
            }
        }
        CharSequence paneTitleText = (CharSequence) paneTitle;
        if (sdk >= 28) {
            NodeInfoApi28.setPaneTitle(info, paneTitleText);
        } else {
            info.getExtras()
                    .putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.PANE_TITLE_KEY",
                    paneTitleText);
        }

        // State description
        if (sdk >= 30) {
            stateDescription = ViewStateHelper.getStateDescription(host);
        } else {
            Object tag = host.getTag(R.id.tag_state_description);
            if (CharSequence.class.isInstance(tag)) {
                stateDescription = tag;
            }
        }
        CharSequence stateDescriptionText = (CharSequence) stateDescription;
        if (sdk >= 30) {
            ViewStateHelper.setStateDescription(info, stateDescriptionText);
        } else {
            info.getExtras()
                    .putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
                    stateDescriptionText);
        }

        AccessibilityDelegateHolder holder = this.host;
        AccessibilityNodeInfo nodeInfo = infoCompat.unwrap();
        // The wrapped delegate runs after the compat properties are written, so anything it sets
        // takes their place; the class name, scrollable flag and actions added next take
        // precedence over it.
        holder.delegate.onInitializeAccessibilityNodeInfo(host, nodeInfo);
        nodeInfo.setClassName("androidx.viewpager.widget.ViewPager");
        ScrollableViewPager pagerView = holder.host;
        PagerAdapter adapter = pagerView.getAdapter();
        nodeInfo.setScrollable(adapter != null && adapter.getCount() > 1);
        // Direction 1 checks whether the pager can move to a later page, and -1 whether it can
        // move to an earlier one.
        if (pagerView.canScrollHorizontally(1)) {
            nodeInfo.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        }
        if (pagerView.canScrollHorizontally(-1)) {
            nodeInfo.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        }
        info.getText();
        // Custom actions come from a tagged list of AccessibilityActionCompat; with no tag, none
        // are added. Each is copied as a platform action with the same id and label.
        List actions = (List) host.getTag(R.id.tag_accessibility_actions);
        if (actions == null) {
            actions = Collections.EMPTY_LIST;
        }
        for (int index = 0; index < actions.size(); index++) {
            AccessibilityNodeInfoCompat.AccessibilityActionCompat action = (AccessibilityNodeInfoCompat.AccessibilityActionCompat) actions.get(index);
            nodeInfo.addAction(new AccessibilityNodeInfo.AccessibilityAction(action.getId(), action.getLabel()));
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return this.host.delegate.dispatchPopulateAccessibilityEvent(host, event);
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        // Returns the wrapped delegate's provider, passed through the compat wrapper, or null when
        // it has none.
        AccessibilityNodeProvider provider = this.host.delegate.getAccessibilityNodeProvider(host);
        AccessibilityNodeProviderCompat wrapper;
        if (provider != null) {
            wrapper = new AccessibilityNodeProviderCompat(provider);
        } else {
            wrapper = null;
        }
        if (wrapper != null) {
            return (AccessibilityNodeProvider) wrapper.getProvider();
        }
        return null;
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        this.host.delegate.onPopulateAccessibilityEvent(host, event);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return this.host.delegate.onRequestSendAccessibilityEvent(host, child, event);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // The same tagged list as in node info is searched, so only actions advertised there can
        // run here.
        ScrollableViewPager pagerView = this.host.host;
        List actions = (List) host.getTag(R.id.tag_accessibility_actions);
        if (actions == null) {
            actions = Collections.EMPTY_LIST;
        }
        boolean result = false;
        // A custom action with a matching id is performed here, and its result is kept.
        for (int index = 0; index < actions.size(); index++) {
            AccessibilityNodeInfoCompat.AccessibilityActionCompat custom = (AccessibilityNodeInfoCompat.AccessibilityActionCompat) actions.get(index);
            if (custom.getId() == action) {
                result = custom.perform(host, args);
                break;
            }
        }
        // The original delegate gets the next chance at the action. Span clicks and page
        // scrolling are handled only when it declines.
        boolean handled = result || this.host.delegate.performAccessibilityAction(host, action, args);
        spanClick: {
            if (!handled && action == R.id.accessibility_action_clickable_span) {
                // The span id comes from the action arguments, and spans are looked up in a tagged
                // SparseArray of WeakReferences; a missing array, a missing entry or a collected
                // span all leave the action unhandled.
                int spanId = args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", -1);
                SparseArray clickableSpans = (SparseArray) host.getTag(R.id.tag_accessibility_clickable_spans);
                if (clickableSpans != null) {
                    Reference reference = (WeakReference) clickableSpans.get(spanId);
                    if (reference != null) {
                        ClickableSpan span = (ClickableSpan) reference.get();
                        if (span != null) {
                            CharSequence text = host.createAccessibilityNodeInfo().getText();
                            ClickableSpan[] textSpans;
                            if (text instanceof Spanned) {
                                textSpans = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
                            } else {
                                textSpans = null;
                            }
                            // Only click the span if it is still part of the current text
                            for (int index = 0; textSpans != null && index < textSpans.length; index++) {
                                if (span.equals(textSpans[index])) {
                                    span.onClick(host);
                                    handled = true;
                                    break spanClick;
                                }
                            }
                        }
                    }
                }
                // Reached when no live span matched the current text; the code then falls through
                // to the scroll checks, which return result for any action that is not a scroll.
                handled = false;
            }
        }
        if (!handled) {
            if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                if (action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD || !pagerView.canScrollHorizontally(-1)) {
                    return result;
                }
                // A backward scroll moves one page, for example from page 2 to page 1. When the
                // pager cannot move in the requested direction, the method returns false.
                pagerView.setCurrentItem(pagerView.getCurrentItem() - 1);
            } else {
                if (!pagerView.canScrollHorizontally(1)) {
                    return result;
                }
                pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
            }
        }
        // True means an earlier handler took the action or the page changed.
        return true;
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        this.host.delegate.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        this.host.delegate.sendAccessibilityEventUnchecked(host, event);
    }
}
