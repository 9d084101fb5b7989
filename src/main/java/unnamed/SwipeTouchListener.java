/*
 * Touch listener that lets a list row be dragged sideways to reveal a call panel (drag right) or a
 * message panel (drag left) behind it. On the first move past touch slop, for a row whose address
 * is a phone number, it inserts the slide_item panel behind the row and cancels the row's own
 * touch handling. Later moves translate and fade the row while fading the panel in. On up or
 * cancel it decides from distance or velocity whether the swipe counts, animates the row back, and
 * passes the outcome to AnimatorEndListener as code 0 or 1. Fields carry gesture state from one
 * event to the next and are reset at the end of each gesture.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltara.smartnotify.R;

import app.util.NPFog;

public final class SwipeTouchListener implements View.OnTouchListener {
    public final long animDuration;
    /**
     * The framework minimum fling velocity multiplied by 5 dp in pixels, so a fling must be
     * several times faster than the platform default.
     */
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public final Context context;
    public final int touchSlop;
    public final ViewGroup item;
    public LinearLayout slideItem;
    public FrameLayout parentLayout;
    public VelocityTracker velocityTracker;
    public float downX;
    public boolean isSwiping;
    /**
     * The row's current translation; it is added to each event's x so coordinates match the
     * unmoved row.
     */
    public float swipeOffset;
    public boolean touchDisabled;
    /**
     * Makes the SIM lookup below happen only once per listener.
     */
    public boolean simResolved;
    /**
     * True while slideItem is a child of parentLayout; it guards against adding it twice.
     */
    public boolean actionAttached;
    /**
     * -1 for none, 1 for call, 2 for message. The panel is restyled only when this changes.
     */
    public int lastAction;
    /**
     * Replaced in the constructor by the default SIM; -1 means the slot is resolved from the row's
     * address on the first move.
     */
    public int simSlot = 0;
    /**
     * Starts at 1 and is read from the row's width on each touch while it is below 2. It serves as
     * the divisor for the alpha fades and sets the half-width dismiss threshold.
     */
    public int viewWidth = 1;
    public boolean flingRight = false;

    public SwipeTouchListener(ViewGroup view) {
        context = view.getContext();
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity()
                * ViewUtils.dpToPx(context, 5);
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animDuration = context.getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        item = view;
        // Starts the row unmoved and fully opaque.
        view.setTranslationX(0);
        view.setAlpha(1);
        simSlot = AppSettings.getDefaultSim(-1);

        // The row's parent must be a FrameLayout or the cast throws; a detached row gives null,
        // and the panel is then never attached.
        parentLayout = (FrameLayout) view.getParent();
        if (parentLayout != null) {
            LinearLayout invertButtonLayout = parentLayout.findViewById(
                    NPFog.d(R.id.invertbutton));
            if (invertButtonLayout != null) {
                parentLayout.removeView(invertButtonLayout);
            }
        }
    }

    /**
     * Detaches the panel only if it is attached, and clears the flag so the next swipe adds it
     * again.
     */
    public void removeSlideItem() {
        if (slideItem != null) {
            if (parentLayout != null) {
                if (actionAttached) {
                    parentLayout.removeView(slideItem);
                    actionAttached = false;
                }
            }
        }
    }

    public String getItemAddress(boolean isDisplayWording) {
        String address;
        // The tag is either a HistoryItem or a String. Any other tag type throws
        // ClassCastException, and a null tag returns null.
        if (item.getTag() instanceof HistoryItem) {
            HistoryItem hi = (HistoryItem) item.getTag();
            address = hi.recipient;
            // For type 26, the display form uses the subtitle instead of the recipient.
            if ((hi.type == 26) && isDisplayWording)
                address = hi.subtitle;
        } else {
            address = (String) item.getTag();
        }
        return address;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {
        // Returning false lets the view handle the event normally.
        if (touchDisabled)
            return false;
        // Each branch that forwards or records the event undoes this shift with -offset.
        motionEvent.offsetLocation(swipeOffset, 0);

        // Saved because swipeOffset is overwritten later in this same call, while the undo must
        // use the value actually applied.
        final float offset = swipeOffset; // 一時保存

        final View downView = item;
        if (viewWidth < 2) {
            viewWidth = downView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The raw x position anchors deltaX for the whole gesture.
                downX = motionEvent.getRawX();
                // Forwarded so the row's own press and click handling starts as usual.
                view.onTouchEvent(motionEvent);
                lastAction = -1;
                downView.setTranslationX(0);
                if (slideItem != null) {
                    slideItem.setAlpha(0);
                }

                motionEvent.getEventTime();

                motionEvent.offsetLocation(-offset, 0);
                // Returning true keeps later events of this gesture coming to this listener.
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // No tracker means no MOVE arrived, so a plain tap falls through and returns
                // false.
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                motionEvent.offsetLocation(-offset, 0);
                velocityTracker.addMovement(motionEvent);
                // Velocities are in pixels per 250 ms, the same units the fling bounds are
                // compared in here.
                velocityTracker.computeCurrentVelocity(250);
                float absVelocityX = Math.abs(velocityTracker.getXVelocity());
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                flingRight = false;
                // Passing half the row width always counts, with direction taken from the
                // distance: on a 1000 px row, a drag of +520 dismisses with flingRight true.
                if (Math.abs(deltaX) > viewWidth * 0.5) {
                    dismiss = true;
                    flingRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && Math.abs(deltaX) > ViewUtils.dpToPx(context, 16)) {
                    dismiss = true;
                    flingRight = velocityTracker.getXVelocity() > 0;
                }

                // deltaX is signed, so every leftward drag and any rightward one under 4 px
                // detaches the panel here.
                if (deltaX < 4) {
                    removeSlideItem();
                }

                // animating
                long animationDuration = this.animDuration;
                // Both branches animate the row back into place; only the listener code differs.
                // It is 0 for a counted swipe that was not cancelled and 1 otherwise.
                if (dismiss && motionEvent.getAction() != MotionEvent.ACTION_CANCEL) {
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorEndListener(this, 0));
                } else {
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorEndListener(this, 1));
                }
                // Resets gesture state so the next DOWN starts fresh; a null tracker also marks
                // that no move has happened yet.
                velocityTracker = null;
                swipeOffset = 0;
                downX = 0;
                isSwiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                motionEvent.offsetLocation(-offset, 0);
                String address = getItemAddress(false);
                // A swipe starts once the drag reaches touch slop, only once per gesture, and only
                // for phone-number addresses.
                if (Math.abs(deltaX) >= touchSlop && !isSwiping && AppSettings.isPhoneNumber(address)) {
                    isSwiping = true;

                    if (slideItem == null) {
                        slideItem = (LinearLayout) ((LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.slide_item, null);
                    }
                    if (slideItem != null) {
                        // Inserted at index 0 so it sits behind the row. The parent is re-read
                        // from the row, and any title view in it is removed first.
                        if ((parentLayout != null) && !actionAttached) {
                            slideItem.setAlpha(0);
                            parentLayout = (FrameLayout) downView.getParent();
                            View title = parentLayout.findViewById(R.id.title);
                            if (title != null) {
                                parentLayout.removeView(title);
                            }
                            parentLayout.addView(slideItem, 0);
                            actionAttached = true;
                        }
                    }
                    // Stops the list and other ancestors from taking over the gesture, for example
                    // as a vertical scroll.
                    downView.getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // A copy of the move turned into a cancel, so the row drops its pressed and
                    // long-press state while the swipe takes over.
                    cancelEvent.setAction((motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_CANCEL);
                    downView.onTouchEvent(cancelEvent);
                }

                // The panel is prepared on any nonzero drag, even before the swipe threshold is
                // reached.
                if (0f != Math.abs(deltaX)) {
                    if (slideItem == null) {
                        slideItem = (LinearLayout) ((LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.slide_item, null);
                    }
                    String simMessage = "";
                    if (AppSettings.dualSim) {
                        // Resolves the slot from the address, then lets the contact's own
                        // defaultSim override it unless that is -1.
                        if (simSlot == -1 && !simResolved) {
                            String tmp = getItemAddress(false);
                            int slot = ViewUtils.resolveSimSlot(context, tmp, -1);
                            ContactExtras contactExtras = AppSettings.accessExtras(tmp, null, 1, 0);
                            if (contactExtras != null) {
                                int sim = contactExtras.defaultSim;
                                if (sim != -1) {
                                    slot = sim;
                                }
                            }
                            simSlot = slot;
                            simResolved = true;
                        }
                        // Slot 0 or lower is labelled SIM 1, and any higher slot SIM 2.
                        simMessage = String.format(ViewUtils.getStringSafe(context,
                                R.string.sim_info), simSlot <= 0 ? 1 : 2);
                    }
                    int itemBackgroundResource = -1;
                    int smsResource = -1;

                    String sendTo = null;
                    // Styling changes only when the direction flips. Dragging right sets the call
                    // look once; crossing to the left switches to the message look.
                    if ((deltaX > 0) && (lastAction != 1)) { // Call
                        sendTo = ViewUtils.getStringSafe(context,
                                R.string.call) + simMessage;
                        lastAction = 1;
                        itemBackgroundResource = R.drawable.background_item_call;
                        smsResource = R.drawable.callicon;
                    }
                    if ((deltaX < 0) && (lastAction != 2)) { // Sms
                        sendTo = ViewUtils
                                .getStringSafe(context,
                                        R.string.newmessage) + simMessage;
                        lastAction = 2;
                        itemBackgroundResource = R.drawable.background_item_sms;
                        smsResource = R.drawable.smsicon;
                    }

                    if (itemBackgroundResource != -1) {
                        slideItem.setBackgroundResource(itemBackgroundResource);
                    }
                    if (smsResource != -1) {
                        ((ImageView) slideItem.findViewById(NPFog.d
                                (R.id.progressText))).setImageResource(smsResource);
                    }
                    if (sendTo != null) {
                        ViewUtils.setTextViewOrHide(slideItem, R.id.title, sendTo, -1);
                    }
                }

                // モーションイベント
                if (isSwiping) {
                    // Remembered so the next event's coordinates can be shifted back into the
                    // unmoved row's frame.
                    swipeOffset = deltaX;
                    downView.setTranslationX(deltaX);
                    if (Math.abs(deltaX) > 0) {
                        // The row fades as 1 - 2|dx|/w and the panel as 2|dx|/w, each clamped to
                        // 0..1. On an 800 px row, dx 200 gives 0.5 each, and dx 400 gives row 0
                        // and panel 1.
                        downView.setAlpha(
                                Math.max(0f,
                                        Math.min(
                                                1f,
                                                1 - 2f * Math.abs(deltaX)
                                                        / viewWidth)));
                        slideItem
                                .setAlpha(Math.max(0f, Math.min(1f,
                                                2f * Math.abs(deltaX) / viewWidth
                                        )
                                        )
                                );
                    }
                    // Consumes moves while swiping so the row itself does not react to them.
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
