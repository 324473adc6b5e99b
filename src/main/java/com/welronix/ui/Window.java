/*
 * Acts as the full-screen root view: it keeps a stack of scenes, swaps the visible scene either at
 * once or through an animated Transition, and routes key, joystick and touch input through a
 * responder chain. The push and pop variants change the visible scene through replaceScene, which
 * posts will/did appear and disappear notifications. For animated changes it waits for the
 * transition's completion notification before finishing. The current scene or transition is
 * inserted at subview index 0 by the window's own superclass calls, while the public subview
 * overrides refuse to move it. Input goes first to window-level event handlers, then the scene's
 * handlers, then the focused key node, then the unhandled callbacks; joystick axes are also turned
 * into synthetic arrow-key events.
 */
package com.welronix.ui;

import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Window extends BufferedView {
    /**
     * The scene shown or being transitioned in; after replaceScene it is also the top of
     * sceneStack, because replaceScene swaps the top entry for the new scene.
     */
    private Scene currentScene;
    private Stack<Scene> sceneStack = new Stack<Scene>();
    /**
     * Transition currently animating, or null; transitionCompleted clears it only if it is still
     * the same object, so a later transition that replaced it stays recorded.
     */
    private Transition currentTransition;
    /**
     * Node that receives key and joystick events after the handlers; it is dropped lazily whenever
     * it is found to no longer be a descendant of this window.
     */
    private Node keyEventNode;

    /**
     * Observer token for the deferred analytics callback; the callback removes the observer and
     * nulls this field after logging once.
     */
    private Object notificationObject;

    /**
     * Clear color components; alpha is not stored because the window always uses 1.
     */
    private float clearR, clearG, clearB;

    /**
     * Window-level handlers; the last element is the top of the responder chain because dispatch
     * walks them with reverseIterator.
     */
    private IterableList<EventHandler> eventHandlers = new IterableList<EventHandler>(EventHandler.class);

    /**
     * Sizes the window to the Director's screen size through the superclass, because the
     * overridden setPositionAndSize here throws. Buffering is disabled, so doRender only clears
     * the framebuffer unless buffering is turned on later.
     */
    public Window() {
        super.setPositionAndSize(0, 0, Director.screenSize.width, Director.screenSize.height);
        setActiveChanges(0);
        setBufferingEnabled(false);
        setOpaque(true);
        setBufferType(33635);
        inWindow = true;
    }

    /**
     * Builds the userInfo for scene notifications: this window under key window, the animated
     * flag, and the other scene involved under otherScene. That key is left out entirely when the
     * other scene is null.
     */
    private Dictionary getInfoDictionaryForSceneTransition(Scene otherScene, boolean animated) {
        if (otherScene == null)
            return Dictionary.dictionaryWithObjectsAndKeys(this, "window", animated, "animated");
        else
            return Dictionary.dictionaryWithObjectsAndKeys(this, "window", animated, "animated", otherScene,
                    "otherScene");
    }

    /**
     * Does nothing if newScene is already current. Otherwise touches are cancelled, any unfinished
     * transition is pulled out, the old scene is told it will disappear and loses key status, and
     * the stack's top is swapped for the new scene. Without a transition the old scene is removed
     * and the new one is inserted at index 0, becomes key and gets did-appear at once. With one,
     * both scenes are handed to it and the did-callbacks wait for transitionCompleted.
     */
    public void replaceScene(Scene newScene, Transition transition) {
        if (newScene != currentScene) {
            Director.cancelAllTouches();
            boolean animated = (transition != null);
            if (currentTransition != null) {
                // The superclass call is required here, because the overridden removeSubview
                // refuses any Transition or Scene.
                super.removeSubview(currentTransition);
            }
            currentTransition = transition;
            if (currentScene != null) {
                currentScene.sceneWillDisappear(animated);
                NotificationCenter.getDefaultCenter().postNotification("CSSceneWillDisappear", currentScene,
                        getInfoDictionaryForSceneTransition(newScene, animated));
                currentScene.resignKeyScene();
                // The new scene's will-appear is sent only when an old scene exists; for the very
                // first scene only the did-appear callbacks below run.
                if (newScene != null) {
                    newScene.sceneWillAppear(animated);
                    NotificationCenter.getDefaultCenter().postNotification("CSSceneWillAppear", newScene,
                            getInfoDictionaryForSceneTransition(currentScene, animated));
                }
                // When animated, the old scene is not removed here so the transition can animate
                // it out; transitionCompleted removes it later.
                if (animated) {
                    transition.setOutScene(currentScene);
                } else {
                    super.removeSubview(currentScene);
                }
            }
            // oldScene keeps the departing scene for the analytics event and the disappear
            // callbacks after currentScene moves on.
            Scene oldScene = currentScene;
            currentScene = newScene;

            submitAnalyticsEventForScene(oldScene == null ? "null" : oldScene.getClass().getName(),
                    currentScene == null ? "null" : currentScene.getClass().getName());

            // Example: stack [A, B] with B current, replaceScene(C) leaves [A, C]. pushScene(C)
            // first pushes C, so this pop removes only that extra copy, giving [A, B, C].
            if (sceneStack.size() > 0) {
                // Normal transitions replace the top of the scene stack.
                sceneStack.pop();
            }
            sceneStack.push(currentScene);
            // For an animated change these callbacks are deferred to transitionCompleted instead.
            if (!animated && oldScene != null) {
                oldScene.sceneDidDisappear(false);
                NotificationCenter.getDefaultCenter().postNotification("CSSceneDidDisappear", oldScene,
                        getInfoDictionaryForSceneTransition(currentScene, false));
            }
            if (currentScene != null) {
                if (!animated) {
                    super.insertSubview(currentScene, 0);
                    currentScene.becomeKeyScene();
                    currentScene.sceneDidAppear(false);
                    NotificationCenter.getDefaultCenter().postNotification("CSSceneDidAppear", currentScene,
                            getInfoDictionaryForSceneTransition(oldScene, false));
                } else {
                    transition.setInScene(currentScene);
                }
            }
            // The observer is registered before start, so a completion posted while start runs
            // still reaches transitionCompleted. The method is looked up by its string name, so
            // renaming transitionCompleted breaks the completion path.
            if (animated) {
                NotificationCenter.getDefaultCenter().addObserver(this, "transitionCompleted", "TransitionCompleted",
                        transition);
                // Index 0 keeps the transition beneath any other subviews the window holds.
                super.insertSubview(transition, 0);
                transition.start();
            }
        }
    }

    /**
     * Turns two fully qualified class names into simple names, e.g. com.example.LevelOne becomes
     * LevelOne, and logs a Scene Shown event with the old name under fromScene and the new name
     * under sceneName. The literal string null, used for a missing scene, contains no dot and
     * passes through unchanged.
     */
    private void submitAnalyticsEventForScene(String oldSceneClassAndPackage, String currentSceneClassAndPackage) {
        final String oldSceneName;
        final String currentSceneName;
        final String sceneNameKey = "sceneName";
        final String fromSceneNameKey = "fromScene";
        final String sceneShownEventValue = "Scene Shown";

        // Grab just the name of the scene (i.e. LevelOne), not all of the package info
        if (oldSceneClassAndPackage.indexOf(".") != -1) {
            oldSceneName = oldSceneClassAndPackage.substring(oldSceneClassAndPackage.lastIndexOf(".") + 1);
        } else {
            oldSceneName = oldSceneClassAndPackage;
        }
        if (currentSceneClassAndPackage.indexOf(".") != -1) {
            currentSceneName = currentSceneClassAndPackage.substring(currentSceneClassAndPackage.lastIndexOf(".") + 1);
        } else {
            currentSceneName = currentSceneClassAndPackage;
        }

        // Before analytics is initialized, logging is deferred to the first new-session
        // notification; the anonymous observer logs once, then unregisters itself through the
        // stored token.
        if (Analytics.getState() == Analytics.State.Uninitialized) {
            notificationObject = NotificationCenter.getDefaultCenter().addObserver("CSNewSessionStartedNotification",
                    null, new NotificationCenter.NotificationRunnable() {
                        public void run(Notification notification) {
                            Analytics.logEvent(sceneShownEventValue, oldSceneName, fromSceneNameKey, currentSceneName,
                                    sceneNameKey);
                            NotificationCenter.getDefaultCenter().removeObserver(notificationObject);
                            notificationObject = null;
                        }
                    });
        } else {
            Analytics.logEvent(sceneShownEventValue, oldSceneName, fromSceneNameKey, currentSceneName, sceneNameKey);
        }
    }

    /**
     * Reached through the observer registered in replaceScene. It swaps the out scene for the in
     * scene at index 0 and removes the transition, all through super calls to bypass the subview
     * guards. Appear callbacks run only while the in scene is still currentScene; if another scene
     * has been set since, the swap still happens but that scene is not made key.
     */
    protected void transitionCompleted(Notification notification) {
        Transition transition = (Transition) notification.getObject();
        if (transition.getOutScene() != null)
            super.removeSubview(transition.getOutScene());
        super.insertSubview(transition.getInScene(), 0);
        super.removeSubview(transition);
        Scene oldScene = transition.getOutScene();
        if (oldScene != null) {
            oldScene.sceneDidDisappear(true);
            NotificationCenter.getDefaultCenter().postNotification("CSSceneDidDisappear", oldScene,
                    getInfoDictionaryForSceneTransition(transition.getInScene(), true));
        }
        if (transition.getInScene() == currentScene) {
            currentScene.becomeKeyScene();
            currentScene.sceneDidAppear(true);
            NotificationCenter.getDefaultCenter().postNotification("CSSceneDidAppear", currentScene,
                    getInfoDictionaryForSceneTransition(oldScene, true));
        }
        if (transition == currentTransition)
            currentTransition = null;
        NotificationCenter.getDefaultCenter().removeObserver(this, "TransitionCompleted", transition);
    }

    public void replaceScene(Scene newScene) {
        replaceScene(newScene, null);
    }

    public void pushScene(Scene newScene) {
        pushScene(newScene, null);
    }

    /**
     * Grows the stack by one: the scene is pushed here and replaceScene then swaps that same top
     * entry for it. A null scene is not pushed, so pushScene(null) behaves like
     * replaceScene(null).
     */
    public void pushScene(Scene newScene, Transition transition) {
        if (newScene != null)
            sceneStack.push(newScene);
        replaceScene(newScene, transition);
    }

    public Scene popScene() {
        return popScene(null);
    }

    /**
     * Returns the scene that was current before popping. With one entry or fewer, the application
     * is terminated instead and null is returned. Example: stack [A, B, C] pops to [A, B], then
     * replaceScene(B) shows B, and C is returned.
     */
    public Scene popScene(Transition transition) {
        if (sceneStack.size() <= 1) {
            // popping the last scene quits the program
            ConcreteApplication.getConcreteApplication().terminate();
            return null;
        }
        Scene result = currentScene;
        sceneStack.pop();
        replaceScene(sceneStack.peek(), transition);
        return result;
    }

    public Scene popToRootScene() {
        return popToRootScene(null);
    }

    /**
     * Collapses the stack to its bottom entry and shows it, returning the previously current
     * scene; an empty stack returns null without change. If the bottom scene is already current,
     * replaceScene does nothing and the stack is left as the single root entry.
     */
    public Scene popToRootScene(Transition transition) {
        if (sceneStack.empty())
            return null;
        Scene topScene = sceneStack.elementAt(0);
        sceneStack.clear();
        sceneStack.push(topScene);
        Scene result = currentScene;
        replaceScene(topScene, transition);
        return result;
    }

    /**
     * Pops numberOfScenes entries and shows whatever is then on top, returning the scene that was
     * current beforehand. Zero returns the current scene unchanged, and popping the whole stack or
     * more terminates the application. Example: [A, B, C, D] with 2 removes D silently in the
     * loop, leaving [A, B, C], then popScene pops C and shows B, returning D.
     */
    public Scene popScenes(int numberOfScenes, Transition transition) {
        if (numberOfScenes == 0)
            return currentScene;
        if (sceneStack.size() <= numberOfScenes) {
            // popping all the scenes quits the program
            ConcreteApplication.getConcreteApplication().terminate();
            return null;
        }
        numberOfScenes--;
        for (int i = 0; i < numberOfScenes; i++) {
            sceneStack.pop();
        }
        return popScene(transition);
    }

    public Scene popScenes(int numberOfScenes) {
        return popScenes(numberOfScenes, null);
    }

    /**
     * Pops everything above the given scene. Example: [A, B, C] and A gives popScenes(2); the top
     * scene gives popScenes(0), which returns the current scene untouched. A scene not on the
     * stack also returns the current scene, and for duplicates the lowest occurrence is used.
     */
    public Scene popToScene(Scene sceneToShow, Transition transition) {
        int index = sceneStack.indexOf(sceneToShow);
        if (index < 0)
            return currentScene;
        return popScenes(sceneStack.size() - 1 - index, transition);
    }

    public Scene popToScene(Scene sceneToShow) {
        return popToScene(sceneToShow, null);
    }

    public Scene getCurrentScene() {
        return currentScene;
    }

    /**
     * Cached unmodifiable view, created on first request; as a view over sceneStack, it reflects
     * later pushes and pops.
     */
    private List<Scene> readonlySceneStack;

    public List<Scene> getSceneStack() {
        if (readonlySceneStack == null)
            readonlySceneStack = Collections.unmodifiableList(sceneStack);
        return readonlySceneStack;
    }

    /**
     * Replaces the stack contents and shows the new top if it differs from the current scene;
     * Stack.peek throws EmptyStackException for an empty list. Because replaceScene pops the top
     * and pushes the new scene, the top entry is replaced by the same scene and the list order is
     * kept.
     */
    public void setSceneStack(List<Scene> list, Transition transition) {
        sceneStack.removeAllElements();
        sceneStack.addAll(list);
        Scene newScene = sceneStack.peek();
        if (newScene != currentScene)
            replaceScene(newScene, transition);
    }

    public void setSceneStack(List<Scene> list) {
        setSceneStack(list, null);
    }

    /**
     * Stack.search compares with equals and returns a one-based distance from the top, or -1 when
     * absent.
     */
    public boolean isSceneOnStack(Scene s) {
        return (sceneStack.search(s) != -1);
    }

    @Override
    protected void doRender() {
        // The clear runs every frame; with buffering disabled, as the constructor sets it, the
        // superclass render step is skipped here.
        GLBridge.gl.glClear(17664);
        if (getBufferingEnabled()) {
            super.doRender();
        }
    }

    @Override
    public boolean getHasContent() {
        // we're always an opaque View and we need to draw something, even if just a solid color.
        return true;
    }

    @Override
    public void setBackgroundColor(float r, float g, float b, float a) {
        // Alpha is discarded: the window is opaque, so both the OpenGL clear color and the
        // superclass background are set with alpha 1.
        clearR = r;
        clearG = g;
        clearB = b;
        getOpenGLState().setClearColor(clearR, clearG, clearB, 1);
        super.setBackgroundColor(clearR, clearG, clearB, 1);
    }

    @Override
    public RGBAColor getBackgroundColor(RGBAColor result) {
        // Fills the caller's object when one is given, avoiding an allocation, and otherwise
        // creates one; alpha is always reported as 1.
        if (result == null)
            result = new RGBAColor();
        return result.set(clearR, clearG, clearB, 1);
    }

    @Override
    protected boolean rebuildRenderableChildren() {
        // insert the FPS label temporarily to be rendered.
        Label fpsLabel = Director.getFPSLabel();
        // The label is appended only for this rebuild and then removed again by the last index,
        // which matches only while the add leaves the label as the final child.
        if (fpsLabel != null) {
            addAbstractRenderableNode(fpsLabel);
        }
        boolean result = super.rebuildRenderableChildren();
        IterableList<Node> children = getChildren();
        if (fpsLabel != null)
            removeNodeAt(children.size() - 1);
        return result;
    }

    @Override
    public void render() {
        // make this Window the current framebuffer view before rendering.
        currentFramebufferView = this;
        // Offsets are truncated to whole pixels. After rendering, native views that were not drawn
        // in this pass are hidden.
        OpenGLState.setFramebufferViewOffset((int) getX(), (int) getY());
        super.render();
        NativeViewWrapper.hideViewsNotRenderedInWindow(this);
    }

    @Override
    protected void drawBufferedViewBackground() {
        // we don't need to draw the background, because we use glClear
    }

    /**
     * Added handlers go to the top of the chain, because dispatch reads the list from its end.
     */
    public void addEventHandler(EventHandler handler) {
        eventHandlers.add(handler);
    }

    public boolean removeEventHandler(EventHandler handler) {
        return eventHandlers.remove(handler);
    }

    /**
     * Brings an event handler to the top of the responder chain.
     * 
     * @param handler
     * @return true if the handler was successfully brought to the top, false if the handler was not found in the
     *         responder chain.
     */
    public boolean bringEventHandlerToTop(EventHandler handler) {
        boolean result = false;
        int index = eventHandlers.indexOf(handler);
        if (index >= 0) {
            eventHandlers.remove(index);
            eventHandlers.add(handler);
            result = true;
        }
        return result;
    }

    /**
     * Send the event handler to the bottom of the responder chain.
     * 
     * @param handler
     * @return true if the event handler was successfully sent to the bottom of the chain, false if the handler was not
     *         found.
     */
    public boolean sendEventHandlerToBottom(EventHandler handler) {
        boolean result = false;
        int index = eventHandlers.indexOf(handler);
        if (index >= 0) {
            eventHandlers.remove(index);
            eventHandlers.add(0, handler);
            result = true;
        }
        return result;
    }

    /**
     * Replaces the handler in place, keeping its position in the chain; newHandler is not checked
     * for null or for already being in the list.
     */
    public boolean swapEventHandlers(EventHandler handler, EventHandler newHandler) {
        boolean result = false;
        int index = eventHandlers.indexOf(handler);
        if (index >= 0) {
            eventHandlers.set(index, newHandler);
            result = true;
        }
        return result;
    }

    public List<EventHandler> getEventHandlers() {
        return eventHandlers;
    }

    /**
     * Scenes and transitions are placed only by the window's own super calls; this test drives
     * each public subview guard below.
     */
    private boolean isInternalView(Node view) {
        return (view instanceof Scene || view instanceof Transition);
    }

    // make sure the scene and transition aren't added, removed or moved through the public
    // subview methods; only the Window itself manages them
    @Override
    public boolean addSubview(View view) {
        if (isInternalView(view))
            return false;
        return super.addSubview(view);
    }

    @Override
    public boolean removeSubviewAtIndex(int index) {
        // Index 0 holds the scene or transition while either is attached to this window, so
        // removal by that index is refused; other indices pass through.
        if (index == 0 && ((currentScene != null && currentScene.getWindow() == this) || (currentTransition != null && currentTransition
                .getWindow() == this)))
            return false; // don't remove the current scene/transition
        return super.removeSubviewAtIndex(index);
    }

    @Override
    public boolean removeSubview(View view) {
        if (isInternalView(view))
            return false;
        return super.removeSubview(view);
    }

    @Override
    public boolean insertSubview(View view, int index) {
        if (isInternalView(view))
            return false;
        // An insert at 0 is shifted to 1 while the scene or transition occupies 0, so added views
        // sit above it. Example: children [S, X] and insertSubview(Y, 0) yields [S, Y, X].
        if (index == 0 && ((currentScene != null && currentScene.getWindow() == this) || (currentTransition != null && currentTransition
                .getWindow() == this))) {
            index = 1;
        }
        return super.insertSubview(view, index);
    }

    @Override
    public void removeAllSubviews() {
        // When the only child is the current scene or transition, there is nothing else to remove.
        // Otherwise a copy of the subviews without those two is removed through the superclass.
        if (getNumberOfChildren() > 1 || (currentTransition == null && currentScene == null)) {
            List<View> subviews = new ArrayList<View>(getSubviews());
            subviews.remove(currentTransition);
            subviews.remove(currentScene);
            super.removeSubviews(subviews);
        }
    }

    @Override
    public boolean removeSubviews(List<? extends View> childrenToRemove) {
        // The list is copied before the protected views are taken out, so the caller's list is not
        // modified.
        if (childrenToRemove.contains(currentScene) || childrenToRemove.contains(currentTransition)) {
            // keep the current scene and transition
            childrenToRemove = new ArrayList<View>(childrenToRemove);
            childrenToRemove.remove(currentScene);
            childrenToRemove.remove(currentTransition);
        }
        return super.removeSubviews(childrenToRemove);
    }

    @Override
    public boolean bringSubviewToFront(View view) {
        if (isInternalView(view))
            return false;
        return super.bringSubviewToFront(view);
    }

    @Override
    public boolean sendSubviewToBack(View view) {
        if (isInternalView(view))
            return false;
        // After the view is moved to the back, the transition and then the scene are sent back
        // again, so the scene ends at index 0 and the moved view comes after it. Example: [S, X,
        // Y] sending Y back gives [Y, S, X], then [S, Y, X].
        if (super.sendSubviewToBack(view)) {
            if (currentTransition != null)
                super.sendSubviewToBack(currentTransition);
            if (currentScene != null)
                super.sendSubviewToBack(currentScene);
            return true;
        }
        return false;
    }

    @Override
    protected boolean prepareNodeForMove(Node node) {
        // Scenes and transitions may be moved only when the node is the in or out scene of the
        // current transition. Any other move of them, including of the transition itself, returns
        // false.
        if (isInternalView(node)
                && (currentTransition == null || (currentTransition.getInScene() != node && currentTransition
                        .getOutScene() != node)))
            return false;
        return super.prepareNodeForMove(node);
    }

    @Override
    public Scene getScene() {
        // getScene() should be null for Nodes that are not inside any scene.
        return null;
    }

    @Override
    public Window getWindow() {
        return this;
    }

    @Override
    public boolean isVisibleOnScreen() {
        // Checks only this window's own visible flag.
        return visible;
    }

    /**
     * Returns whether node holds key focus after the call. Turning it on for a descendant makes it
     * the receiver, replacing any previous one; turning it on for a null node or a non-descendant
     * returns false. Turning it off clears focus only when node is the current receiver; for
     * another node it returns false and leaves focus unchanged. A current receiver that has left
     * the window is cleared even when asked to stay on.
     */
    public boolean setSendKeyEvents(Node node, boolean receiveEvents) {
        if (node == keyEventNode) {
            if (!receiveEvents) {
                keyEventNode = null;
            } else if (!node.isDescendantOf(this)) {
                keyEventNode = null;
                return false;
            }
            return receiveEvents;
        }
        if (node == null || !node.isDescendantOf(this)) {
            return false;
        }
        if (receiveEvents) {
            keyEventNode = node;
        }
        return receiveEvents;
    }

    /**
     * Drops a receiver that was removed from the window after it was set, so callers do not get a
     * detached node.
     */
    public Node getCurrentKeyEventReceiver() {
        if (keyEventNode != null && !keyEventNode.isDescendantOf(this)) {
            keyEventNode = null;
        }
        return keyEventNode;
    }

    /**
     * Dispatch order: window handlers from the top, the current scene's handlers, the key receiver
     * and its ancestors, then the unhandledKeyEvent callbacks in the same handler order, and
     * finally the Back-key check. Every handler loop calls finishIteration on each exit, early
     * returns included.
     */
    @Override
    public boolean keyEvent(KeyEvent event) {
        if (!isInteractionEnabled()) {
            return false;
        }
        IterableList.IterableListIterator<EventHandler> iterator = eventHandlers.reverseIterator();
        while (iterator.hasNext()) {
            if (iterator.next().keyEvent(event)) {
                iterator.finishIteration();
                return true;
            }
        }
        iterator.finishIteration();
        if (currentScene != null) {
            iterator = currentScene.getEventHandlers().reverseIterator();
            while (iterator.hasNext()) {
                if (iterator.next().keyEvent(event)) {
                    iterator.finishIteration();
                    return true;
                }
            }
            iterator.finishIteration();
        }
        if (keyEventNode != null && !keyEventNode.isDescendantOf(this)) {
            // Node was removed while the key events were being sent to it.
            keyEventNode = null;
        }
        // Disabled nodes are skipped, but the walk continues to their parents; the window itself
        // is excluded.
        for (Node node = keyEventNode; node != null && node != this; node = node.getParentNode()) {
            if (node.isInteractionEnabled() && node.keyEvent(event)) {
                return true;
            }
        }
        // key event was unhandled. This must be called after all handlers have had
        // a chance to handle the event.
        iterator = eventHandlers.reverseIterator();
        while (iterator.hasNext()) {
            if (iterator.next().unhandledKeyEvent(event)) {
                iterator.finishIteration();
                return true;
            }
        }
        iterator.finishIteration();
        if (currentScene != null) {
            iterator = currentScene.getEventHandlers().reverseIterator();
            while (iterator.hasNext()) {
                if (iterator.next().unhandledKeyEvent(event)) {
                    iterator.finishIteration();
                    return true;
                }
            }
            iterator.finishIteration();
        }
        // With no transition running and a PRESSED phase, the scene is popped and its result
        // returned. KEY_MAP.get takes the raw key code as its fallback, so an unmapped code is
        // compared as it is.
        if (currentScene != null && currentScene.isInteractionEnabled()) {
            // some common functionality on Android OS: every scene can be popped/dismissed when the Back button
            // (key code 4) is pressed. This can be overridden by the scenes EventHandler.
            if (currentTransition == null && event.getPhase() == KeyEvent.Phase.PRESSED
                    && KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode()) == 4) {
                return currentScene.popScene();
            }
        }
        return false;
    }

    // joystick events as received by the OS
    @Override
    public boolean joystickEvent(JoystickEvent event) {
        // Follows the same order as keyEvent. Because synthetic key events go through keyEvent,
        // the release pass below can deliver UP events before any handler sees the joystick event
        // itself.
        if (!isInteractionEnabled()) {
            return false;
        }
        // A false flag only releases axes that have left a pressed direction and records them as
        // released. New presses are sent only at the end, once no handler has claimed the
        // joystick event.
        sendKeyEventsFromJoystick(event, false);
        IterableList.IterableListIterator<EventHandler> iterator = eventHandlers.reverseIterator();
        while (iterator.hasNext()) {
            if (iterator.next().joystickEvent(event)) {
                iterator.finishIteration();
                return true;
            }
        }
        iterator.finishIteration();
        if (currentScene != null) {
            iterator = currentScene.getEventHandlers().reverseIterator();
            while (iterator.hasNext()) {
                if (iterator.next().joystickEvent(event)) {
                    iterator.finishIteration();
                    return true;
                }
            }
            iterator.finishIteration();
        }
        if (keyEventNode != null && !keyEventNode.isDescendantOf(this)) {
            // Node was removed while the key events were being sent to it.
            keyEventNode = null;
        }
        for (Node node = keyEventNode; node != null && node != this; node = node.getParentNode()) {
            if (node.isInteractionEnabled() && node.joystickEvent(event)) {
                return true;
            }
        }
        // joystick event was unhandled. This must be called after all handlers have had
        // a chance to handle the event.
        iterator = eventHandlers.reverseIterator();
        while (iterator.hasNext()) {
            if (iterator.next().unhandledJoystickEvent(event)) {
                iterator.finishIteration();
                return true;
            }
        }
        iterator.finishIteration();
        if (currentScene != null) {
            iterator = currentScene.getEventHandlers().reverseIterator();
            while (iterator.hasNext()) {
                if (iterator.next().unhandledJoystickEvent(event)) {
                    iterator.finishIteration();
                    return true;
                }
            }
            iterator.finishIteration();
        }
        // Reached only when nothing claimed the event. A claimed joystick event leaves its changed
        // axes recorded as released, so the next unclaimed event at the same extreme sends the
        // press.
        sendKeyEventsFromJoystick(event, true);
        return false;
    }

    /**
     * Per-gamepad direction state, created together with its observer on the first joystick event.
     */
    private HashMap<GamePad, FakeKeyEventState> joystickKeyEventState;

    /**
     * Records, for each of four tracked axes, whether it last produced a positive press, a
     * negative press or nothing, so that only changes generate synthetic key events.
     */
    private static class FakeKeyEventState {
        private byte[] fakeState = new byte[NUMBER_OF_FAKE_TYPES];

        private final static int NUMBER_OF_FAKE_TYPES = 4;
        private final static int AXIS_X = 0;
        private final static int AXIS_Y = 1;
        private final static int AXIS_HAT_X = 2;
        private final static int AXIS_HAT_Y = 3;
        private final static byte STATE_INACTIVE = 0;
        private final static byte STATE_POSITIVE_DOWN = 1;
        private final static byte STATE_NEGATIVE_DOWN = 2;

        /**
         * Maps the four listed axis types to slots; any other type returns -1 and is skipped by
         * the caller.
         */
        private final static int axisTypeToFakeIndex(int axisType) {
            switch (axisType) {
                case 0:
                    return AXIS_X;
                case 1:
                    return AXIS_Y;
                case 15:
                    return AXIS_HAT_X;
                case 16:
                    return AXIS_HAT_Y;
            }
            return -1;
        }

        // key codes: 22 right, 21 left, 20 down, 19 up
        private final static int indexToKeyCode(int index, boolean positive) {
            // X-type slots map to right or left and Y-type slots to down or up, the positive
            // direction giving right or down; any other index returns -1.
            switch (index) {
                case AXIS_X:
                case AXIS_HAT_X:
                    return positive ? 22 : 21;
                case AXIS_Y:
                case AXIS_HAT_Y:
                    return positive ? 20 : 19;
            }
            return -1;
        }
    }

    /**
     * Only exact values of 1 and -1 count as pressed; anything in between, such as 0.5, counts as
     * released. On a change, a held old direction gets UP and the slot is reset; the new direction
     * is stored and gets DOWN then PRESSED only when sendPressEvents is true. Example: X held
     * positive, value becomes -1: the first pass sends UP for 22 and stores inactive; the final
     * pass sees inactive against negative, sends no UP, and sends DOWN and PRESSED for 21.
     */
    private void sendKeyEventsFromJoystick(JoystickEvent event, boolean sendPressEvents) {
        if (joystickKeyEventState == null) {
            joystickKeyEventState = new HashMap<GamePad, FakeKeyEventState>();
            // The observer calls removeGamePad by name and is registered once, alongside the map's
            // creation.
            NotificationCenter.getDefaultCenter().addObserver(this, "removeGamePad", "CSGamePadAttached", null);
        }
        GamePad gamePad = event.getGamePad();
        FakeKeyEventState fakeState = joystickKeyEventState.get(gamePad);
        if (fakeState == null) {
            fakeState = new FakeKeyEventState();
            joystickKeyEventState.put(gamePad, fakeState);
        }
        int numAxes = event.getNumberOfAxes();
        for (int i = 0; i < numAxes; i++) {
            int index = FakeKeyEventState.axisTypeToFakeIndex(gamePad.getAxisType(i));
            if (index < 0)
                continue;
            float value = event.getAxisValue(i);
            int newState;
            if (value == 1)
                newState = FakeKeyEventState.STATE_POSITIVE_DOWN;
            else if (value == -1)
                newState = FakeKeyEventState.STATE_NEGATIVE_DOWN;
            else
                newState = FakeKeyEventState.STATE_INACTIVE;
            if (newState != fakeState.fakeState[index]) {
                // state has changed
                long timestamp = event.getTimestamp();
                switch (fakeState.fakeState[index]) {
                    case FakeKeyEventState.STATE_POSITIVE_DOWN:
                        sendFakeKeyEvent(KeyEvent.Phase.UP,
                                FakeKeyEventState.indexToKeyCode(index, true), timestamp);
                        break;
                    case FakeKeyEventState.STATE_NEGATIVE_DOWN:
                        sendFakeKeyEvent(KeyEvent.Phase.UP,
                                FakeKeyEventState.indexToKeyCode(index, false), timestamp);
                        break;
                }
                // Because of this reset, a pass with sendPressEvents false leaves a changed axis
                // recorded as released.
                fakeState.fakeState[index] = FakeKeyEventState.STATE_INACTIVE;
                if (sendPressEvents) {
                    fakeState.fakeState[index] = (byte) newState;
                    switch (fakeState.fakeState[index]) {
                        case FakeKeyEventState.STATE_POSITIVE_DOWN:
                            sendFakeKeyEvent(KeyEvent.Phase.DOWN,
                                    FakeKeyEventState.indexToKeyCode(index, true), timestamp);
                            sendFakeKeyEvent(KeyEvent.Phase.PRESSED,
                                    FakeKeyEventState.indexToKeyCode(index, true), timestamp);
                            break;
                        case FakeKeyEventState.STATE_NEGATIVE_DOWN:
                            sendFakeKeyEvent(KeyEvent.Phase.DOWN,
                                    FakeKeyEventState.indexToKeyCode(index, false), timestamp);
                            sendFakeKeyEvent(KeyEvent.Phase.PRESSED,
                                    FakeKeyEventState.indexToKeyCode(index, false), timestamp);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Captures the timestamp and pad when the notification arrives. On the second main-thread pass
     * it sends CANCELED for each direction the pad still holds and drops its state; a pad with no
     * recorded state sends nothing.
     */
    private void removeGamePad(Notification notification) {
        final long timestamp = SystemClock.uptimeMillis();
        final GamePad pad = (GamePad) notification.getObject();

        // Run on the main thread, posting once more so the cleanup happens on a later pass of the main thread.
        Director.runOnMainThread(new Runnable() {
            // Set on the first run, so the second run does the work instead of posting again.
            boolean reposted;

            public void run() {
                if (!reposted) {
                    reposted = true;
                    Director.runOnMainThread(this);
                    return;
                }
                FakeKeyEventState fakeState = joystickKeyEventState.get(pad);
                if (fakeState != null) {
                    for (int i = 0; i < FakeKeyEventState.NUMBER_OF_FAKE_TYPES; i++) {
                        switch (fakeState.fakeState[i]) {
                            case FakeKeyEventState.STATE_POSITIVE_DOWN:
                                sendFakeKeyEvent(KeyEvent.Phase.CANCELED,
                                        FakeKeyEventState.indexToKeyCode(i, true), timestamp);
                                break;
                            case FakeKeyEventState.STATE_NEGATIVE_DOWN:
                                sendFakeKeyEvent(KeyEvent.Phase.CANCELED,
                                        FakeKeyEventState.indexToKeyCode(i, false), timestamp);
                                break;
                        }
                    }
                    joystickKeyEventState.remove(pad);
                }
            }
        });
    }

    /**
     * One shared character array, allocated on first use, is passed with every synthetic key
     * event.
     */
    private static int[] characterArrayForFakeKeyEventsFromJoystickEvents;

    private void sendFakeKeyEvent(KeyEvent.Phase phase, int keyCode, long timestamp) {
        if (characterArrayForFakeKeyEventsFromJoystickEvents == null)
            characterArrayForFakeKeyEventsFromJoystickEvents = new int[4];
        // Routed through this window's own keyEvent, so synthetic arrows pass through the full
        // chain, including the unhandled callbacks and the Back-key check.
        keyEvent(new KeyEvent(phase, keyCode, 0, characterArrayForFakeKeyEventsFromJoystickEvents, timestamp));
    }

    /**
     * Static pool of at most ten cleared touch lists, shared by all windows; recycleList drops a
     * list when the pool is full.
     */
    private static final List<Touch>[] listPool = new ArrayList[10];

    private static int listPoolCount = 0;

    /**
     * Takes the most recently recycled list, or allocates one when the pool is empty; the slot is
     * nulled so the pool holds no reference to a list in use.
     */
    private static List<Touch> getNewList() {
        List<Touch> result;

        if (listPoolCount > 0) {
            listPoolCount--;
            result = listPool[listPoolCount];
            listPool[listPoolCount] = null;
        } else {
            result = new ArrayList<Touch>();
        }

        return result;
    }

    /**
     * The list is cleared before it is stored, so a list must not be used after it is recycled.
     */
    private static void recycleList(List<Touch> list) {
        if (listPool.length > listPoolCount) {
            list.clear();
            listPool[listPoolCount] = list;
            listPoolCount++;
        }
    }

    /**
     * Entry i holds the reusable array of length i + 1.
     */
    private static Touch[][] arrayPool = {
            new Touch[1], new Touch[2], new Touch[3], new Touch[4], new Touch[5], };

    /**
     * Returns a shared array of exactly the list's size, so toArray fills it instead of
     * allocating; the same array comes back for every list of that size, so its contents last only
     * until the next call with an equal size. The list must be non-empty, since an empty one would
     * index entry -1. Example: seven touches need entry 6, so the pool grows to seven entries,
     * keeping the five existing arrays and adding lengths 6 and 7.
     */
    private static Touch[] arrayOfTouches(List<Touch> list) {
        int requiredSize = list.size() - 1;
        if (requiredSize >= arrayPool.length) {
            Touch[][] newArrayPool = new Touch[requiredSize + 1][];
            for (int i = 0; i < arrayPool.length; i++) {
                newArrayPool[i] = arrayPool[i];
            }
            for (int i = arrayPool.length; i <= requiredSize; i++) {
                newArrayPool[i] = new Touch[i + 1];
            }
            arrayPool = newArrayPool;
        }
        return list.toArray(arrayPool[requiredSize]);
    }

    /**
     * Map reused between dispatches. It is taken out while in use, so a dispatch started from
     * inside a node's touch handling gets a fresh map instead of clearing one still being
     * iterated.
     */
    private static Map<Node, List<Touch>> nodeToTouchSetToReuse;

    /**
     * Binds each DOWN touch to the node under it, groups touches by node and hands each group to
     * its node. The touches no node claimed are returned in a pooled list.
     */
    private List<Touch> dispatchTouches(Touch[] touchesToDispatch, TouchEvent event) {
        Map<Node, List<Touch>> nodeToTouchSet;
        if (nodeToTouchSetToReuse == null) {
            nodeToTouchSet = new HashMap<Node, List<Touch>>(4);
        } else {
            nodeToTouchSet = nodeToTouchSetToReuse;
            nodeToTouchSetToReuse = null;
        }
        // Looks at the first touch in the event that is already bound to a node. If that node is
        // exclusive for it, later DOWN touches may only go to the same node; if not, exclusive
        // nodes can no longer take new touches.
        Touch mustClaimTouch = null;
        boolean checkForMustClaim = true;
        for (Touch touch : event.getTouches()) {
            Node touchedNode = touch.getTouchedNode();
            if (touchedNode != null) {
                if (touchedNode.isExclusiveForTouch(touch)) { // have to claim the touch if we could have sent it to
                                                              // that node.
                    mustClaimTouch = touch;
                } else {
                    checkForMustClaim = false;
                }
                break;
            }
        }
        List<Touch> unclaimedTouches = getNewList();
        // Example: with no earlier binding, a first DOWN on exclusive node B binds and becomes the
        // must-claim touch; a second DOWN on node C stays unbound because C is not B, and goes to
        // the unclaimed list.
        for (Touch touch : touchesToDispatch) {
            if (touch == null)
                continue;
            if (touch.getPhase() == TouchEvent.TouchPhase.DOWN) {
                Point p = touch.getPosition();
                Node touchedNode = hitTest(p.x, p.y);
                // A hit on the window itself, which hitTest returns when no child is hit, does not
                // bind a touch.
                if (touchedNode != null && touchedNode != this && (mustClaimTouch == null || mustClaimTouch.getTouchedNode() == touchedNode)) {
                    boolean exclusiveForTouch = touchedNode.isExclusiveForTouch(touch);
                    if (!exclusiveForTouch || checkForMustClaim) {
                        touch.setTouchedNode(touchedNode);
                        if (exclusiveForTouch && mustClaimTouch == null) {
                            mustClaimTouch = touch;
                        } else if (!exclusiveForTouch) {
                            checkForMustClaim = false;
                        }
                    }
                }
            }
            Node touchedNode = touch.getTouchedNode();
            if (touchedNode != null) {
                List<Touch> touchList = nodeToTouchSet.get(touchedNode);
                if (touchList == null) {
                    touchList = getNewList();
                    nodeToTouchSet.put(touchedNode, touchList);
                }
                touchList.add(touch);
            } else {
                unclaimedTouches.add(touch);
            }
        }
        for (Node touchedNode : nodeToTouchSet.keySet()) {
            List<Touch> touchList = nodeToTouchSet.get(touchedNode);
            // A node that returns false gives all its touches back as unclaimed.
            if (!touchedNode.touchEvent(arrayOfTouches(touchList), event)) {
                unclaimedTouches.addAll(touchList);
            }
            recycleList(touchList);
        }
        nodeToTouchSet.clear();
        nodeToTouchSetToReuse = nodeToTouchSet;
        return unclaimedTouches;
    }

    @Override
    public boolean touchEvent(Touch[] touchesToDispatch, TouchEvent event) {
        // Returns true whenever interaction is enabled, even if no handler takes the leftover
        // touches.
        if (!isInteractionEnabled()) {
            return false;
        }
        IterableList.IterableListIterator<EventHandler> iterator = eventHandlers.reverseIterator();
        while (iterator.hasNext()) {
            if (iterator.next().touchEvent(touchesToDispatch, event)) {
                iterator.finishIteration();
                return true;
            }
        }
        iterator.finishIteration();
        if (currentScene != null) {
            iterator = currentScene.getEventHandlers().reverseIterator();
            while (iterator.hasNext()) {
                if (iterator.next().touchEvent(touchesToDispatch, event)) {
                    iterator.finishIteration();
                    return true;
                }
            }
            iterator.finishIteration();
        }
        // before sending the event, check if any of the touched nodes have left the window. If so, cancel them.
        for (Touch touch : touchesToDispatch) {
            Node touchedNode = touch.getTouchedNode();
            if (touchedNode == null)
                continue;
            boolean invalidView;
            if (touchedNode instanceof View) {
                invalidView = (((View) touchedNode).getWindow() != this);
            } else {
                invalidView = !touchedNode.isDescendantOf(this);
            }
            if (invalidView) {
                // that view left the window. We have to cancel it now.
                List<Touch> cancelledTouches = getNewList();
                for (Touch cancelTouch : touchesToDispatch) {
                    if (cancelTouch.getTouchedNode() == touchedNode) {
                        cancelledTouches.add(cancelTouch);
                        cancelTouch.setPhaseInternal(TouchEvent.TouchPhase.CANCEL);
                    }
                }
                Touch[] cancelTouchArray = arrayOfTouches(cancelledTouches);
                recycleList(cancelledTouches);
                // The fake cancel event carries only the affected touches. Afterwards they are
                // unbound and given the real event's phase again, so dispatchTouches below binds
                // them again only if they are DOWN touches.
                dispatchTouches(cancelTouchArray, TouchEvent.createFakeEvent(event.getTimestamp(), cancelTouchArray,
                        TouchEvent.TouchPhase.CANCEL));
                for (Touch cancelTouch : cancelTouchArray) {
                    cancelTouch.setTouchedNode(null);
                    cancelTouch.setPhaseInternal(event.getPhase());
                }
            }
        }
        // Bound touches are delivered here; leftovers go to the unhandled callbacks of the window
        // handlers first, then of the scene handlers.
        List<Touch> unclaimedTouches = dispatchTouches(touchesToDispatch, event);
        if (unclaimedTouches.size() == 0) {
            recycleList(unclaimedTouches);
            return true; // all touches were claimed
        }
        iterator = eventHandlers.reverseIterator();
        while (iterator.hasNext()) {
            if (iterator.next().unhandledTouchEvent(arrayOfTouches(unclaimedTouches), event)) {
                iterator.finishIteration();
                return true;
            }
        }
        iterator.finishIteration();
        if (currentScene != null) {
            iterator = currentScene.getEventHandlers().reverseIterator();
            while (iterator.hasNext()) {
                if (iterator.next().unhandledTouchEvent(arrayOfTouches(unclaimedTouches), event)) {
                    iterator.finishIteration();
                    return true;
                }
            }
            iterator.finishIteration();
        }
        return true;
    }

    /**
     * Requests to reapply the transform are dropped; the position, scale and rotation setters here
     * throw rather than change it.
     */
    @Override
    protected void setTransformNeedsApply(boolean needsApply) {
    }

    @Override
    public void setPositionAndSize(float x, float y, float width, float height) {
        // Public repositioning is refused; the frame changes only through the superclass calls in
        // the constructor, sizeToFit and alignToDirector.
        throw new UnsupportedOperationException();
    }

    @Override
    public void sizeToFit() {
        // Keeps the current position and resets the size to the screen size.
        super.setPositionAndSize(getX(), getY(), Director.screenSize.width, Director.screenSize.height);
    }

    /**
     * Moves the window to the position the Director reports, always at screen size; away from the
     * origin, the OpenGL viewport is set to that position and size.
     */
    void alignToDirector() {
        Point windowPosition = Director.getWindowPosition(this);
        if (windowPosition.x == 0 && windowPosition.y == 0) {
            // at the origin no viewport change is needed
            setActiveOpenGLStateChanges(getActiveOpenGLStateChanges() & ~0x2000);
        } else {
            getOpenGLState().setViewport((int) windowPosition.x, (int) windowPosition.y,
                    (int) Director.screenSize.width, (int) Director.screenSize.height, false);
        }
        super.setPositionAndSize(windowPosition.x, windowPosition.y, Director.screenSize.width,
                Director.screenSize.height);
    }

    @Override
    public Node hitTest(float x, float y) {
        // Never returns null: a miss on all children returns the window, which dispatchTouches
        // then refuses to bind.
        Node node = hitTestChildren(x, y);
        return node != null ? node : this;
    }

    @Override
    public void setScaleX(float scaleX) {
        // Scaling and rotation are refused, like repositioning.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setScaleY(float scaleY) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setScale(float scale) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRotation(float rotation) {
        throw new UnsupportedOperationException();
    }
}
