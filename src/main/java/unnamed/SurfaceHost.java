/*
 * Platform-view surface bookkeeping exposed as a SurfaceListener. attach and detach set and clear
 * the delegate held in viewState, views and surfaces are tracked by integer ID, and construction
 * makes sure the shared MotionEventTracker exists.
 */
package unnamed;

import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceControl;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.HashSet;

public final class SurfaceHost implements SurfaceListener {
   public FrameSink frameSink;
   public ResourceHandler handler;
   public Renderer lifecycleState;
   public ProfileInstallerCodec renderer;
   public FlutterJNI flutterJni = null;
   public Surface surface = null;
   public SurfaceControl surfaceControl = null;
   public final HashSet listeners = new HashSet();
   public final ProfileInstallerCodec viewHandler = new ProfileInstallerCodec(21, this);
   public final DelegateHolder viewState = new DelegateHolder();
   /**
    * Keyed by view ID; release reads it to decide whether an ID is known.
    */
   public final SparseArray viewsById = new SparseArray();
   public final SparseArray surfacesById = new SparseArray();
   public final ArrayList pendingEvents = new ArrayList();
   public final ArrayList pendingRemovals = new ArrayList();

   public SurfaceHost() {
      // Creates the shared motion-event tracker on the first construction; later instances reuse it.
      if (MotionEventTracker.instance == null) {
         MotionEventTracker.instance = new MotionEventTracker(10);
      }

   }

   @Override
   public final void detach() {
      this.viewState.delegate = null;
   }

   @Override
   public final void attach(io.flutter.view.b delegate) {
      this.viewState.delegate = delegate;
   }

   @Override
   public final boolean shouldIntercept(int viewId) {
      // Declines interception for every view ID.
      return false;
   }

   @Override
   public final void release(int viewId) {
      // An ID with no registered view returns without any action.
      if (this.viewsById.get(viewId) == null) {
         return;
      }
      ThrowHelper.throwClassCast();
   }
}
