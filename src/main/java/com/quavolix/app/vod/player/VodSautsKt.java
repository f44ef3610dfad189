/*
 * Seek commands for the fullscreen VOD player. Skip presses are added together into a pending
 * target that is shown right away on the timeline and in the elapsed-time text. The seek happens
 * later, through the player handler's commitSkip callback, or when applied or cancelled directly.
 * Pending state lives on the player: skipPending, skipBaseMs and skipTargetMs, the timeline's
 * pending target, and the commitSkip and hideBadge runnables. Every path that ends a pending skip
 * removes commitSkip and clears both the flag and the timeline target, so a late callback cannot
 * seek to an old target.
 */
package com.quavolix.app.vod.player;

import android.view.View;
import androidx.media3.exoplayer.ExoPlayerImpl;

import android.widget.TextView;

import com.quavolix.app.i18n.Tr;

import unnamed.MathUtils;

public final class VodSautsKt {

    /**
     * Seeks only when the clock allows it, but always calls touch, so the controls still count the
     * press as activity.
     */
    public static final void allerAuDebut(VodFullscreenPlayer vodFullscreenPlayer) {
        vodFullscreenPlayer.getClass();
        if (vodFullscreenPlayer.getHorloge$app().peutSauter()) {
            cancelPendingSkip(vodFullscreenPlayer);
            vodFullscreenPlayer.getHorloge$app().sauter(0L);
        }
        VodAffichageKt.touch(vodFullscreenPlayer);
    }

    /**
     * Removes the scheduled commit first, so a call made before the delay ends is not followed by
     * a second seek. It does nothing more when no skip is pending. It seeks only if the player is
     * still open and seekable, then hides the badge after 600 ms.
     */
    public static final void applyPendingSkip(VodFullscreenPlayer vodFullscreenPlayer) {
        vodFullscreenPlayer.getClass();
        vodFullscreenPlayer.getHandler$app().removeCallbacks(vodFullscreenPlayer.getCommitSkip$app());
        if (!vodFullscreenPlayer.getSkipPending$app()) {
            return;
        }
        vodFullscreenPlayer.setSkipPending$app(false);
        VodTimeline timeline = vodFullscreenPlayer.getTimeline$app();
        if (timeline != null) {
            timeline.setPendingTarget(null);
        }
        if (vodFullscreenPlayer.isOpen() && vodFullscreenPlayer.getHorloge$app().peutSauter()) {
            vodFullscreenPlayer.getHorloge$app().sauter(vodFullscreenPlayer.getSkipTargetMs$app());
        }
        VodAffichageKt.refreshStatus(vodFullscreenPlayer);
        vodFullscreenPlayer.getHandler$app().removeCallbacks(vodFullscreenPlayer.getHideBadge$app());
        vodFullscreenPlayer.getHandler$app().postDelayed(vodFullscreenPlayer.getHideBadge$app(), 600L);
        VodAffichageKt.touch(vodFullscreenPlayer);
    }

    /**
     * Drops the pending target without seeking, so the timeline goes back to showing the clock's
     * real position.
     */
    public static final void cancelPendingSkip(VodFullscreenPlayer vodFullscreenPlayer) {
        vodFullscreenPlayer.getClass();
        vodFullscreenPlayer.getHandler$app().removeCallbacks(vodFullscreenPlayer.getCommitSkip$app());
        vodFullscreenPlayer.setSkipPending$app(false);
        VodTimeline timeline = vodFullscreenPlayer.getTimeline$app();
        if (timeline != null) {
            timeline.setPendingTarget(null);
        }
        VodAffichageKt.refreshStatus(vodFullscreenPlayer);
        VodAffichageKt.refreshCenterBadge(vodFullscreenPlayer);
        VodAffichageKt.touch(vodFullscreenPlayer);
    }

    /**
     * i is a count of steps, and a negative value goes back. When the stream cannot seek or its
     * duration is unknown (<= 0), a message shows for 1.5 s and any pending state is kept. The
     * first press takes the current position (negative values become 0) as the base. Later presses
     * add to the existing target instead of reading the position again.
     */
    public static final void skip(VodFullscreenPlayer vodFullscreenPlayer, int i) {
        vodFullscreenPlayer.getClass();
        long duree = vodFullscreenPlayer.getHorloge$app().duree();
        if (!vodFullscreenPlayer.getHorloge$app().peutSauter() || duree <= 0) {
            TextView centerBadge = vodFullscreenPlayer.getCenterBadge$app();
            if (centerBadge != null) {
                centerBadge.setText(Tr.INSTANCE.t("Déplacement impossible sur ce flux"));
                centerBadge.setVisibility(View.VISIBLE);
            }
            vodFullscreenPlayer.getHandler$app().removeCallbacks(vodFullscreenPlayer.getHideBadge$app());
            vodFullscreenPlayer.getHandler$app().postDelayed(vodFullscreenPlayer.getHideBadge$app(), 1500L);
            return;
        }
        VodTimeline timeline = vodFullscreenPlayer.getTimeline$app();
        if (timeline != null) {
            // Discards any keyboard or touch edit on the timeline, so that edit and this skip
            // don't both drive the preview.
            timeline.cancelPreview();
        }
        if (!vodFullscreenPlayer.getSkipPending$app()) {
            long position = vodFullscreenPlayer.getHorloge$app().position();
            if (position < 0) {
                position = 0;
            }
            vodFullscreenPlayer.setSkipBaseMs$app(position);
            vodFullscreenPlayer.setSkipTargetMs$app(vodFullscreenPlayer.getSkipBaseMs$app());
            vodFullscreenPlayer.setSkipPending$app(true);
        }
        // Keep the target at least two seconds before the end
        vodFullscreenPlayer.setSkipTargetMs$app(MathUtils.clamp((vodFullscreenPlayer.getSkipStepMs$app() * i) + vodFullscreenPlayer.getSkipTargetMs$app(), 0L, duree - 2000 < 0 ? 0L : duree - 2000));
        VodTimeline timeline2 = vodFullscreenPlayer.getTimeline$app();
        if (timeline2 != null) {
            timeline2.setPendingTarget(Long.valueOf(vodFullscreenPlayer.getSkipTargetMs$app()));
        }
        TextView elapsedText$app = vodFullscreenPlayer.getElapsedText$app();
        if (elapsedText$app != null) {
            elapsedText$app.setText(VodFullscreenPlayer.Companion.formatTime(vodFullscreenPlayer.getSkipTargetMs$app()));
        }
        VodAffichageKt.refreshCenterBadge(vodFullscreenPlayer);
        // Repeated presses are grouped into one seek, committed after a delay
        vodFullscreenPlayer.getHandler$app().removeCallbacks(vodFullscreenPlayer.getCommitSkip$app());
        vodFullscreenPlayer.getHandler$app().postDelayed(vodFullscreenPlayer.getCommitSkip$app(), vodFullscreenPlayer.getDelaiRegroupementSauts());
        VodAffichageKt.touch(vodFullscreenPlayer);
    }

    public static final void togglePlay(VodFullscreenPlayer vodFullscreenPlayer) {
        vodFullscreenPlayer.getClass();
        // Commits the pending skip first, so playback resumes at the chosen target rather than the
        // old position.
        if (vodFullscreenPlayer.getSkipPending$app()) {
            applyPendingSkip(vodFullscreenPlayer);
        }
        // After a failure, with the player in state 1, the button retries instead of toggling play
        // and pause.
        if (vodFullscreenPlayer.getFailed$app() && ((ExoPlayerImpl) vodFullscreenPlayer.getPlayer$app()).getPlaybackState() == 1) {
            VodErreursKt.retryAfterFailure(vodFullscreenPlayer);
            return;
        }
        vodFullscreenPlayer.getEngine$app().togglePlayPause();
        VodAffichageKt.refreshStatus(vodFullscreenPlayer);
        VodAffichageKt.refreshCenterBadge(vodFullscreenPlayer);
    }
}
