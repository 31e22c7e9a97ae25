/*
 * Owns one applet's run inside FinAppHomeActivity. The constructor lays the loading page over the
 * activity's root, raises the capsule and picks an adaptive layout by device type; start() then
 * registers reporters, runs the startup stage and the launcher, and chooses where the applet info
 * comes from. Launch stages call back in to swap in the final FinAppInfo and AppConfig, create the
 * hidden AppService and dispatch route events to AppletApiDispatcher. Service events arrive
 * through onPublish and go to the config and ready stages or to pages by view id; the loading page
 * stays until the first page shows or an error replaces it.
 */
package com.syvonix.lib.applet.main;

import com.syvonix.lib.applet.page.input.KeyboardHelper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.adaptive.AdaptiveLayout;
import com.syvonix.lib.applet.adaptive.free.FreeAdaptiveLayout;
import com.syvonix.lib.applet.adaptive.landscape.LandscapeAdaptiveLayout;
import com.syvonix.lib.applet.adaptive.portrait.PortraitAdaptiveLayout;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.event.EventQueue;
import com.syvonix.lib.applet.main.game.GameWebViewContainer;
import com.syvonix.lib.applet.main.event.FinAppletApiEvent;
import com.syvonix.lib.applet.main.launch.CachedAppletLauncher;
import com.syvonix.lib.applet.main.launch.DevAppletLauncher;
import com.syvonix.lib.applet.main.launch.NormalDownloadState;
import com.syvonix.lib.applet.main.launch.PreloadDownloadState;
import com.syvonix.lib.applet.main.launch.PreviewAppletLauncher;
import com.syvonix.lib.applet.main.launch.RemoteAppletLauncher;
import com.syvonix.lib.applet.main.launch.ReleaseAppletLauncher;
import com.syvonix.lib.applet.main.launch.SandboxAppletLauncher;
import com.syvonix.lib.applet.main.launch.TrialAppletLauncher;
import com.syvonix.lib.applet.main.launch.UpdateDownloadState;
import com.syvonix.lib.applet.main.load.AppletLoader;
import com.syvonix.lib.applet.main.loading.AppConfigStage;
import com.syvonix.lib.applet.main.loading.AppletInfoLoader;
import com.syvonix.lib.applet.main.loading.ColdStartStage;
import com.syvonix.lib.applet.main.loading.PageLoadStage;
import com.syvonix.lib.applet.main.loading.ServiceReadyStage;
import com.syvonix.lib.applet.main.startup.StartupStage;
import com.syvonix.lib.applet.main.state.AppletStateManager;
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.modules.ext.ContextKtKt;
import com.syvonix.lib.applet.modules.store.FinAppStore;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.lib.applet.modules.ext.DimensionUtil;
import com.syvonix.lib.applet.modules.ext.ExtArgParser;
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager;
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage;
import com.syvonix.lib.applet.packagemanager.PackageManager;
import com.syvonix.lib.applet.page.AppletPage;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.report.PrivateReporters;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.sdk.api.CapsuleHandler;
import com.syvonix.lib.applet.service.AppService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Runs one applet in its activity: it starts the launch states, holds the applet's info, config,
 * service and pages, and passes the service's events on.
 */
public class FinAppletContainer implements OnEventListener, AppDataSource {

    private final FinAppHomeActivity activity;
    /**
     * Replaced whole by updateFinAppInfo, while relaunch edits the current object in place.
     */
    private FinAppInfo finAppInfo;
    /**
     * Rebuilt from the current info's id, store name and framework version whenever
     * updateFinAppInfo runs.
     */
    private AppConfig appConfig;
    /**
     * These helpers get this from field initializers, which run before the constructor body sets
     * activity and finAppInfo, so their own constructors still see those fields as null.
     */
    private final FinAppContextInner appContext = new FinAppContextInner(this);
    private final AppletLoader loader = new AppletLoader(this);
    private final AppletEventQueue eventQueue = new AppletEventQueue(this);
    private final AppletApiDispatcher apiDispatcher = new AppletApiDispatcher(this);
    private final AppletReporter reporter = new AppletReporter(this);
    /**
     * Shared route queue; AppletApiDispatcher.onPageLoaded cancels its entries by page url.
     */
    private final EventQueue eventQueueManager = EventFactoryProvider.INSTANCE.invoke();
    private final ApisManager apisManager;
    private final IFinAppletLoadingPage loadingPage;
    private final AdaptiveLayout adaptiveLayout;
    /**
     * Copied before each notification, so a callback may add callbacks without breaking the loop.
     */
    private final List<ContainerCallback> containerCallbacks = new ArrayList<>();
    private AppService appService;
    private View watermarkView;
    /**
     * Set by onFirstPageShown or transitionToSuccessState and not cleared anywhere in this class.
     */
    private boolean firstPageShown;

    public FinAppletContainer(FinAppHomeActivity activity, FinAppInfo finAppInfo) {
        this.activity = activity;
        this.finAppInfo = finAppInfo;
        // getStoreName reads the store config of finAppInfo, so finAppInfo has to be assigned
        // above.
        this.appConfig = new AppConfig(finAppInfo.getAppId(), getStoreName(), finAppInfo.getFrameworkVersion());
        this.apisManager = new ApisManager(activity);
        this.loadingPage = new FinAppletDefaultLoadingPage(activity, finAppInfo.getAppTitle());
        // The loading page fills the root; the capsule is raised after it so it stays drawn above
        // the loading view.
        getRoot().addView(loadingPage, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getCapsuleView().bringToFront();
        setupCapsule();
        // Phones get the portrait layout and tablets the landscape one; any other device gets the
        // free layout.
        if (ContextKtKt.isPhone(activity)) {
            adaptiveLayout = new PortraitAdaptiveLayout(activity);
        } else if (ContextKtKt.isTablet(activity)) {
            adaptiveLayout = new LandscapeAdaptiveLayout(activity);
        } else {
            adaptiveLayout = new FreeAdaptiveLayout(activity);
        }
    }

    /** Told when the applet's app config is made for its final info. */
    public interface ContainerCallback {
        void onAppletConfigLoaded(AppConfig config);
    }

    public void addContainerCallback(ContainerCallback callback) {
        containerCallbacks.add(callback);
    }

    /**
     * Runs the launch: the startup stage, then the applet info from the local record, from the
     * server by QR code id, from the info the host gave with its packages, or from the server.
     */
    public void start() {
        PrivateReporters.register(activity.getApplication(), getFinAppConfig(), getFinStoreConfig());
        adaptiveLayout.setupLoading();
        adaptiveLayout.applyOrientation();
        new StartupStage(activity);
        startLauncher();
        FinApplet local = loader.getDataStore().getApplet(finAppInfo.getAppId());
        String codeId = finAppInfo.getCodeId();
        List<Package> packages = finAppInfo.getPackages();
        // Order matters: a local record wins even when a codeId or packages are given, and an
        // empty codeId or package list counts as absent, so codeId "" with no packages falls
        // through to NormalDownloadState.
        if (local != null) {
            new AppletInfoLoader(activity, finAppInfo, local, loader).start();
        } else if (codeId != null && !codeId.isEmpty()) {
            new RemoteAppletLauncher(activity, finAppInfo, loader).start();
        } else if (packages != null && !packages.isEmpty()) {
            new CachedAppletLauncher(activity, finAppInfo, loader).start();
        } else {
            new NormalDownloadState(activity, finAppInfo, loader).start();
        }
    }

    /**
     * The launcher of the applet's type, and the download state its options ask for.
     */
    private void startLauncher() {
        String type = finAppInfo.getAppType();
        // Without an app type no launcher is built; types not listed below go to
        // ReleaseAppletLauncher.
        if (type != null && !type.isEmpty()) {
            switch (FinAppletType.parse(type)) {
                // DEVELOPMENT falls through to share the dev launcher with REMOTE_DEBUG.
                case DEVELOPMENT:
                case REMOTE_DEBUG:
                    new DevAppletLauncher(activity);
                    break;
                case REVIEW:
                    new PreviewAppletLauncher(activity);
                    break;
                case TRIAL:
                    new TrialAppletLauncher(activity);
                    break;
                case TEMPORARY:
                    new SandboxAppletLauncher(activity);
                    break;
                default:
                    new ReleaseAppletLauncher(activity);
            }
        }
        // A forced update wins over preload; with neither set, no download state is built here.
        if (finAppInfo.isForceUpdate()) {
            new UpdateDownloadState(activity);
        } else if (eventQueue.getServiceOptions().isPreload()) {
            new PreloadDownloadState(activity);
        }
    }

    /**
     * The running applet is started again: with its service ready, its pages follow the new start
     * parameters as its relaunch mode says.
     */
    public void relaunch(FinAppInfo info) {
        // Returns early for another app id or while the service is missing or not ready; otherwise
        // only the start params and relaunch mode are copied into the current info, and
        // PageLoadStage runs with its flag true.
        if (!info.getAppId().equals(finAppInfo.getAppId()) || appService == null || !appService.isServiceReady()) {
            return;
        }
        finAppInfo.setStartParams(info.getStartParams());
        finAppInfo.setReLaunchMode(info.getReLaunchMode());
        new PageLoadStage(activity, true).onCreate();
    }

    public void onDestroy() {
        // Detaches the service view from the root when one was ever created.
        if (appService != null) {
            getRoot().removeView(appService);
        }
    }

    private KeyboardHelper keyboardHelper;
    private VConsoleManager vConsoleManager;

    /** The applet's vConsole, its view laid over the pages on first use. */
    public VConsoleManager vConsoleManager() {
        // Built once; its full-size view is appended to the root, so it is drawn above views added
        // before it.
        if (vConsoleManager == null) {
            vConsoleManager = new VConsoleManager(activity);
            getRoot().addView(vConsoleManager.getView(), new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return vConsoleManager;
    }

    private GameWebViewContainer gamePresenter;

    /** A mini-game's frame, laid in the page container on first use. */
    public GameWebViewContainer getGamePresenter() {
        // Built once; its root view goes into the page container, not the root, so it sits among
        // the pages.
        if (gamePresenter == null) {
            gamePresenter = new GameWebViewContainer(activity, apisManager);
            getPageContainer().addView(gamePresenter.getRootView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return gamePresenter;
    }

    /** Told when a game's frame, which runs the game's service, starts and ends loading. */
    public interface ServiceLoadListener {
        void onServiceLoading();

        void onServiceLoaded(com.syvonix.lib.applet.model.Error error, boolean preloaded);
    }

    public ServiceLoadListener getServiceLoadListener() {
        // Each call returns a new listener; both callbacks act through the shared loader and its
        // state manager.
        return new ServiceLoadListener() {
            @Override
            public void onServiceLoading() {
                // Recorded with false as the second argument, where endStartup and ColdStartTask
                // pass true.
                loader.recordEvent("load_service_start", false, null);
            }

            @Override
            public void onServiceLoaded(com.syvonix.lib.applet.model.Error error, boolean preloaded) {
                // The service load state is told onServiceLoaded for every call, whatever error
                // and preloaded hold.
                getLoadStateManager().getServiceLoadState().onServiceLoaded();
            }
        };
    }

    public FinAppStore getFinAppletStore() {
        // A new FinAppStore is made on each call from the current store config.
        return new FinAppStore(getFinStoreConfig());
    }

    /** The height in px of the applet's 44dp navigation bar row. */
    public int getNavigationBarHeight() {
        return DimensionUtil.dpToPx(activity, 44);
    }

    public boolean isFullscreen() {
        return adaptiveLayout.isFullscreen();
    }

    /** The applet's keyboard for editors that ask for a custom one. */
    public KeyboardHelper getKeyboardHelper() {
        // Created on the first request and reused afterwards.
        if (keyboardHelper == null) {
            keyboardHelper = new KeyboardHelper(activity);
        }
        return keyboardHelper;
    }

    public FinAppHomeActivity getActivity() {
        return activity;
    }

    public AppDataSource getAppDataSource() {
        // The container serves as its own AppDataSource.
        return this;
    }

    public FinAppContext getAppContext() {
        return appContext;
    }

    @Override
    public FinAppInfo getFinAppInfo() {
        return finAppInfo;
    }

    /**
     * Takes the applet's info as the launch has filled it in; the app config follows its id and
     * framework version.
     */
    public void updateFinAppInfo(FinAppInfo info) {
        // The new AppConfig is built before the callbacks run because they receive it; a launch
        // that learns a newer framework version thus hands every callback a config built for that
        // version.
        finAppInfo = info;
        appConfig = new AppConfig(info.getAppId(), getStoreName(), info.getFrameworkVersion());
        for (ContainerCallback callback : new ArrayList<>(containerCallbacks)) {
            callback.onAppletConfigLoaded(appConfig);
        }
    }

    /** Shows the applet's name on the loading page. */
    public void updateUi() {
        TextView name = loadingPage.findViewById(R.id.tvLoadingAppName);
        // Reads the title from the current finAppInfo, so after updateFinAppInfo this shows the
        // final name.
        name.setText(finAppInfo.getAppTitle());
    }

    /** Puts the capsule over whatever the launch has added. */
    public void refreshUi() {
        // Needed after a stage adds a view to the root, since later children are drawn over
        // earlier ones.
        getCapsuleView().bringToFront();
    }

    public FinAppConfig getFinAppConfig() {
        // Read through FinAppEnv on each call, which falls back to a default FinAppConfig.
        return FinAppEnv.INSTANCE.getFinAppConfig();
    }

    /** The host's classes of the native components, by kind. */
    public Map<String, String> getPages() {
        return getFinAppConfig().getPages();
    }

    public FinStoreConfig getFinStoreConfig() {
        // Taken from the current finAppInfo, so it follows updateFinAppInfo.
        return finAppInfo.getFinStoreConfig();
    }

    public String getStoreName() {
        return getFinStoreConfig().getStoreName();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public AppletLoader getLoader() {
        return loader;
    }

    public AppletEventQueue getEventQueue() {
        return eventQueue;
    }

    public EventQueue getEventQueueManager() {
        return eventQueueManager;
    }

    public AppletApiDispatcher getApiDispatcher() {
        return apiDispatcher;
    }

    public AppletReporter getReporter() {
        return reporter;
    }

    public ApisManager getApisManager() {
        return apisManager;
    }

    public AppletStateManager getLoadStateManager() {
        // The state manager belongs to the loader; the container only passes it on.
        return loader.getStateManager();
    }

    /** Where pages get their packages. */
    public PackageManager getPackageManager() {
        // Built lazily by the app context and kept for the container's life.
        return appContext.getPackageManager();
    }

    public AppletPage getCurrentPage() {
        return apiDispatcher.getCurrentPage();
    }

    /** Runs [action] on the open page whose web view id is [pageId]; nothing when none is. */
    public void invokeOnPage(int pageId, Function1<? super AppletPage, Unit> action) {
        AppletPage page = apiDispatcher.getPage(pageId);
        if (page != null) {
            action.invoke(page);
        }
    }

    public int getPageId() {
        AppletPage page = getCurrentPage();
        // 0 stands for no open page.
        return page == null ? 0 : page.getPageId();
    }

    public String getPageKey() {
        // For app id "abc" with top page 7 the key is "abc_7", and "abc_0" with no page open.
        return finAppInfo.getAppId() + "_" + getPageId();
    }

    /** projectType 1 marks a mini-game, beside 0 for an applet and 2 for an offline web project. */
    public boolean isGame() {
        return finAppInfo.getProjectType() == 1;
    }

    /** The V8 engine runs the service only where the host asks for it. */
    public boolean useJ2V8Engine() {
        return false;
    }

    /** The orientation the applet's content is shown in. */
    public int getScreenOrientation() {
        // Reports the activity's current Configuration orientation constant, such as
        // ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
        return activity.getResources().getConfiguration().orientation;
    }

    public RelativeLayout getRoot() {
        // Looked up on each call, so the activity's layout must be set first, as
        // FinAppHomeActivity.onCreate does before building the container.
        return activity.findViewById(R.id.root);
    }

    /** Where the applet's pages go. */
    public ViewGroup getPageContainer() {
        return activity.findViewById(R.id.container);
    }

    public CapsuleView getCapsuleView() {
        return activity.findViewById(R.id.capsuleView);
    }

    /**
     * More opens and closes the current page's menu and close closes the applet, or both taps go
     * to the host's CapsuleHandler where FinAppConfig names one.
     */
    private void setupCapsule() {
        // The host handler class is loaded again on every tap, so each click reaches a new
        // CapsuleHandler instance.
        getCapsuleView().setOnMoreButtonClickListener(v -> {
            CapsuleHandler.MoreButtonClickHandler handler = new CapsuleHandler.MoreButtonClickHandler(activity);
            CapsuleHandler host = capsuleHandler();
            if (host != null) {
                host.onMoreButtonClick(activity, finAppInfo.getAppId(), handler);
            } else {
                handler.changeDefaultMoreMenuVisibility();
            }
        });
        getCapsuleView().setOnCloseButtonClickListener(v -> {
            CapsuleHandler host = capsuleHandler();
            if (host != null) {
                host.onCloseButtonClick(activity, finAppInfo.getAppId(), new CapsuleHandler.CloseButtonClickHandler(activity));
            } else {
                close();
            }
        });
    }

    private CapsuleHandler capsuleHandler() {
        // A null class name means no host handler; a class that cannot be loaded, created or cast
        // is logged and treated the same.
        String name = getFinAppConfig().getCapsuleHandlerClass();
        try {
            return name == null ? null : (CapsuleHandler) Class.forName(name).newInstance();
        } catch (Exception e) {
            FLog.e("FinAppletContainer", "capsule handler " + name, e);
            return null;
        }
    }

    /** The loading view, shown until the applet's first page. */
    public IFinAppletLoadingPage getLoadingPage() {
        return loadingPage;
    }

    /** Whether the first page is shown, so the loading view can go. */
    public boolean isFirstPageShown() {
        return firstPageShown;
    }

    /** The launch failed: nothing is starting any more. */
    public void onLaunchFailed() {
        // Clearing the flag means a later page load no longer ends a launch.
        apiDispatcher.setStarting(false);
    }

    /** Closes the applet. */
    public void close() {
        // finish leads to the activity's onDestroy, which tears this container down.
        activity.finish();
    }

    /** The page at [path] could not be shown: the loading view gives way to its error. */
    public void onPageError(String path) {
        // Only the loading page is removed; firstPageShown stays false and no launch-end stage
        // runs.
        getRoot().removeView(loadingPage);
    }

    /** An offline-web applet shows its content: the loading view goes. */
    public void transitionToSuccessState() {
        // Unlike onFirstPageShown, no ColdStartStage runs here.
        firstPageShown = true;
        getRoot().removeView(loadingPage);
    }

    public View getWatermarkView() {
        return watermarkView;
    }

    public void setWatermarkView(View view) {
        watermarkView = view;
    }

    /**
     * The applet's service, created on first use and kept in the activity's view tree.
     */
    public AppService getAppService() {
        // Offline-web applets never get a service, so this returns null for them; otherwise the
        // hidden service view is inserted at index 0, beneath every other child of the root.
        if (appService == null && !finAppInfo.isOfflineWeb()) {
            appService = new AppService(activity, this, apisManager);
            appService.setVisibility(View.GONE);
            getRoot().addView(appService, 0);
        }
        return appService;
    }

    /**
     * Queues the route event [event] with its JSON [params].
     */
    public void dispatchEvent(String event, String params, boolean reload, ICallback callback) {
        // A null callback is swapped for one that ignores every answer, so LaunchPageTask can
        // always call it.
        new LaunchPageTask(this, event, params, reload, callback != null ? callback : new ICallback() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFail() {
            }

            @Override
            public void onFail(JSONObject result) {
            }
        }).invoke();
    }

    public void enqueueApiEvent(FinAppletApiEvent event, Function1<? super Boolean, Unit> callback) {
        eventQueueManager.enqueue(event, callback);
    }

    /** The first page has loaded: the launch ends as a cold start. */
    void onFirstPageShown(AppletPage page) {
        // Package-private; AppletApiDispatcher.onPageLoaded calls it for the launch page while
        // starting is set.
        firstPageShown = true;
        new ColdStartStage(activity).onCreate();
    }

    @Override
    public void onPublish(String event, String params, String viewIds) {
        // Service start builds the AppConfigStage from the event params; service ready first marks
        // the service ready, which relaunch checks, then runs ServiceReadyStage.
        if (AppService.CUSTOM_EVENT_SERVICE_START.equals(event)) {
            new AppConfigStage(activity, this, params).onCreate();
        } else if (AppService.CUSTOM_EVENT_SERVICE_READY.equals(event)) {
            getAppService().setServiceReady(true);
            new ServiceReadyStage(activity, this, params).onCreate();
        } else if (vConsoleManager == null || !vConsoleManager.handleSubscribe(event, params, viewIds)) {
            for (int viewId : ExtArgParser.parseViewIds(viewIds)) {
                AppletPage page = apiDispatcher.getPage(viewId);
                if (page != null) {
                    page.getPageCore().subscribeWebViewEvent(event, params);
                }
            }
        }
    }

    @Override
    public void onServiceStart() {
    }

    @Override
    public void onServiceReady() {
        // Loads pages with the reload flag false, where relaunch passes true.
        new PageLoadStage(activity, false).onCreate();
    }

    @Override
    public void notifyServiceSubscribeHandler(String event, String data, int viewId) {
        // getAppService creates the service first if it does not exist yet.
        getAppService().subscribeHandler(event, data, viewId);
    }

    @Override
    public void notifyServiceLoadPackageJs(List<Package> packages, ValueCallback<String> callback) {
        getAppService().loadPackageJs(packages, callback);
    }
}
