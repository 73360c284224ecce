/*
 * Builds starter projects as text in memory and writes nothing to disk. Each of the four web
 * builders returns a LinkedHashMap from a relative file path to that file's contents. Each of the
 * five ABAP builders returns a single source string. Every builder takes fixed text blocks and
 * swaps %TOKEN% placeholders with chained String.replace calls, using the caller's names and two
 * forms derived from the app name: lower-case with hyphens and upper-case with underscores. The
 * methods share no state, so they can be called in any order and any number of times.
 */
package com.cyvovio.eclipse.ai.tools;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Project scaffolding templates - UI5, Fiori Elements, Vue, React and ABAP
 */
public class ProjectTemplates {

    // ========== SAP UI5 FREESTYLE TEMPLATE ==========
    public static Map<String, String> getUI5FreestyleTemplate(String appName, String namespace) {
        // LinkedHashMap keeps insertion order, so a caller iterating the result sees the files in
        // the order they are put below, from webapp/manifest.json to xs-security.json. Keys use
        // forward slashes and each is put once, so no entry overwrites another. The files rely on
        // each other by name: the manifest routing's controlId "app" matches the App control id in
        // Main.view.xml, its i18n bundleName resolves through the resourceroots mapping in
        // index.html, and the view's List binds /EntitySet of the default model. Changing any of
        // these names means editing the matching text in the other file.
        Map<String, String> files = new LinkedHashMap<>();
        // Only spaces are replaced, so "Sales Order App" becomes "sales-order-app", while dots,
        // underscores and other characters pass through unchanged. This value fills package.json,
        // ui5.yaml, ui5-deploy.yaml, mta.yaml and xs-security.json. The upper-case form is rebuilt
        // inline at each use: "Sales Order-App" gives SALES_ORDER_APP, which makes the manifest
        // service URI /sap/opu/odata/sap/ZSALES_ORDER_APP_SRV/ and the deployer name
        // ZSALES_ORDER_APP. Replacing %APPNAME% before %APPNAME_UPPER% is harmless, because the
        // shorter token needs a closing percent sign right after APPNAME. A null appName throws
        // NullPointerException before any file is built, and a null namespace throws at the first
        // namespace replace.
        String appNameLower = appName.toLowerCase().replace(" ", "-");

        // manifest.json
        files.put("webapp/manifest.json", """
            {
                "_version": "1.21.0",
                "sap.app": {
                    "id": "%NAMESPACE%",
                    "type": "application",
                    "title": "%APPNAME%",
                    "description": "%APPNAME% Application",
                    "applicationVersion": { "version": "1.0.0" },
                    "dataSources": {
                        "mainService": {
                            "uri": "/sap/opu/odata/sap/Z%APPNAME_UPPER%_SRV/",
                            "type": "OData",
                            "settings": { "odataVersion": "2.0" }
                        }
                    }
                },
                "sap.ui": {
                    "technology": "UI5",
                    "deviceTypes": { "desktop": true, "tablet": true, "phone": true }
                },
                "sap.ui5": {
                    "rootView": {
                        "viewName": "%NAMESPACE%.view.Main",
                        "type": "XML",
                        "id": "mainView"
                    },
                    "dependencies": {
                        "minUI5Version": "1.120.0",
                        "libs": {
                            "sap.m": {},
                            "sap.ui.core": {},
                            "sap.ui.layout": {},
                            "sap.ui.table": {}
                        }
                    },
                    "models": {
                        "": {
                            "dataSource": "mainService",
                            "settings": { "defaultBindingMode": "TwoWay" }
                        },
                        "i18n": {
                            "type": "sap.ui.model.resource.ResourceModel",
                            "settings": { "bundleName": "%NAMESPACE%.i18n.i18n" }
                        }
                    },
                    "routing": {
                        "config": {
                            "routerClass": "sap.m.routing.Router",
                            "viewType": "XML",
                            "viewPath": "%NAMESPACE%.view",
                            "controlId": "app",
                            "controlAggregation": "pages"
                        },
                        "routes": [
                            { "name": "main", "pattern": "", "target": "main" }
                        ],
                        "targets": {
                            "main": { "viewName": "Main", "viewLevel": 1 }
                        }
                    }
                }
            }
            """.replace("%APPNAME%", appName)
               .replace("%APPNAME_UPPER%", appName.toUpperCase().replace(" ", "_").replace("-", "_"))
               .replace("%NAMESPACE%", namespace));

        // Component.js
        files.put("webapp/Component.js", """
            sap.ui.define([
                "sap/ui/core/UIComponent",
                "sap/ui/model/json/JSONModel",
                "sap/ui/Device"
            ], function(UIComponent, JSONModel, Device) {
                "use strict";

                return UIComponent.extend("%NAMESPACE%.Component", {
                    metadata: {
                        manifest: "json"
                    },

                    init: function() {
                        UIComponent.prototype.init.apply(this, arguments);
                        this.getRouter().initialize();

                        // Device model
                        var oDeviceModel = new JSONModel(Device);
                        oDeviceModel.setDefaultBindingMode("OneWay");
                        this.setModel(oDeviceModel, "device");

                        // App state model
                        var oAppModel = new JSONModel({
                            busy: false,
                            delay: 0
                        });
                        this.setModel(oAppModel, "app");
                    },

                    destroy: function() {
                        UIComponent.prototype.destroy.apply(this, arguments);
                    }
                });
            });
            """.replace("%NAMESPACE%", namespace));

        // index.html
        files.put("webapp/index.html", """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>%APPNAME%</title>
                <script id="sap-ui-bootstrap"
                    src="https://sapui5.hana.ondemand.com/resources/sap-ui-core.js"
                    data-sap-ui-theme="sap_horizon"
                    data-sap-ui-resourceroots='{ "%NAMESPACE%": "./" }'
                    data-sap-ui-compatVersion="edge"
                    data-sap-ui-async="true"
                    data-sap-ui-onInit="module:sap/ui/core/ComponentSupport"
                    data-sap-ui-frameOptions="trusted">
                </script>
            </head>
            <body class="sapUiBody">
                <div data-sap-ui-component
                     data-name="%NAMESPACE%"
                     data-id="container"
                     data-settings='{ "id": "%NAMESPACE%" }'>
                </div>
            </body>
            </html>
            """.replace("%APPNAME%", appName).replace("%NAMESPACE%", namespace));

        // view/Main.view.xml
        files.put("webapp/view/Main.view.xml", """
            <mvc:View
                controllerName="%NAMESPACE%.controller.Main"
                xmlns="sap.m"
                xmlns:mvc="sap.ui.core.mvc"
                xmlns:core="sap.ui.core">

                <App id="app" busy="{app>/busy}" busyIndicatorDelay="{app>/delay}">
                    <Page id="mainPage" title="{i18n>appTitle}" showNavButton="false">
                        <headerContent>
                            <Button icon="sap-icon://refresh" press=".onRefresh" tooltip="Refresh"/>
                        </headerContent>
                        <content>
                            <Panel headerText="{i18n>welcomeMessage}" class="sapUiMediumMargin">
                                <content>
                                    <Text text="Welcome to %APPNAME%!" class="sapUiSmallMarginBottom"/>
                                    <List id="mainList" items="{/EntitySet}">
                                        <StandardListItem title="{Name}" description="{Description}"/>
                                    </List>
                                </content>
                            </Panel>
                        </content>
                        <footer>
                            <OverflowToolbar>
                                <ToolbarSpacer/>
                                <Label text="Powered by Sample Studio"/>
                            </OverflowToolbar>
                        </footer>
                    </Page>
                </App>
            </mvc:View>
            """.replace("%APPNAME%", appName).replace("%NAMESPACE%", namespace));

        // controller/Main.controller.js
        files.put("webapp/controller/Main.controller.js", """
            sap.ui.define([
                "sap/ui/core/mvc/Controller",
                "sap/m/MessageToast",
                "sap/m/MessageBox",
                "sap/ui/model/Filter",
                "sap/ui/model/FilterOperator"
            ], function(Controller, MessageToast, MessageBox, Filter, FilterOperator) {
                "use strict";

                return Controller.extend("%NAMESPACE%.controller.Main", {

                    onInit: function() {
                        // Initialize controller
                        this._oView = this.getView();
                        this._oModel = this.getOwnerComponent().getModel();
                    },

                    onRefresh: function() {
                        this._oModel.refresh(true);
                        MessageToast.show("Data refreshed");
                    },

                    onSearch: function(oEvent) {
                        var sQuery = oEvent.getParameter("query");
                        var aFilters = [];

                        if (sQuery) {
                            aFilters.push(new Filter("Name", FilterOperator.Contains, sQuery));
                        }

                        var oList = this.byId("mainList");
                        var oBinding = oList.getBinding("items");
                        oBinding.filter(aFilters);
                    },

                    handleError: function(oError) {
                        var sMessage = "An error occurred";
                        try {
                            var oResponse = JSON.parse(oError.responseText);
                            sMessage = oResponse.error.message.value;
                        } catch (e) {
                            sMessage = oError.message || oError.statusText;
                        }
                        MessageBox.error(sMessage);
                    }
                });
            });
            """.replace("%NAMESPACE%", namespace));

        // BaseController.js
        files.put("webapp/controller/BaseController.js", """
            sap.ui.define([
                "sap/ui/core/mvc/Controller",
                "sap/ui/core/routing/History"
            ], function(Controller, History) {
                "use strict";

                return Controller.extend("%NAMESPACE%.controller.BaseController", {

                    getRouter: function() {
                        return this.getOwnerComponent().getRouter();
                    },

                    getModel: function(sName) {
                        return this.getView().getModel(sName) || this.getOwnerComponent().getModel(sName);
                    },

                    setModel: function(oModel, sName) {
                        return this.getView().setModel(oModel, sName);
                    },

                    getResourceBundle: function() {
                        return this.getOwnerComponent().getModel("i18n").getResourceBundle();
                    },

                    getText: function(sKey, aArgs) {
                        return this.getResourceBundle().getText(sKey, aArgs);
                    },

                    onNavBack: function() {
                        var oHistory = History.getInstance();
                        var sPreviousHash = oHistory.getPreviousHash();

                        if (sPreviousHash !== undefined) {
                            window.history.go(-1);
                        } else {
                            this.getRouter().navTo("main", {}, true);
                        }
                    }
                });
            });
            """.replace("%NAMESPACE%", namespace));

        // i18n/i18n.properties
        files.put("webapp/i18n/i18n.properties", """
            # App Descriptor
            appTitle=%APPNAME%
            appDescription=%APPNAME% Application

            # Main View
            welcomeMessage=Welcome
            refreshButton=Refresh
            searchPlaceholder=Search...

            # Messages
            loadingData=Loading data...
            noDataText=No data available
            errorTitle=Error
            successTitle=Success
            """.replace("%APPNAME%", appName));

        // i18n/i18n_he.properties (Hebrew)
        files.put("webapp/i18n/i18n_he.properties", """
            # App Descriptor
            appTitle=%APPNAME%
            appDescription=יישום %APPNAME%

            # Main View
            welcomeMessage=ברוכים הבאים
            refreshButton=רענן
            searchPlaceholder=חיפוש...

            # Messages
            loadingData=טוען נתונים...
            noDataText=אין נתונים זמינים
            errorTitle=שגיאה
            successTitle=הצלחה
            """.replace("%APPNAME%", appName));

        // xs-app.json (BTP)
        files.put("xs-app.json", """
            {
                "welcomeFile": "/index.html",
                "authenticationMethod": "route",
                "routes": [
                    {
                        "source": "^/sap/opu/odata/(.*)$",
                        "target": "/sap/opu/odata/$1",
                        "destination": "SAP_BACKEND",
                        "authenticationType": "xsuaa",
                        "csrfProtection": true
                    },
                    {
                        "source": "^(.*)$",
                        "target": "$1",
                        "service": "html5-apps-repo-rt",
                        "authenticationType": "xsuaa"
                    }
                ]
            }
            """);

        // package.json
        files.put("package.json", """
            {
                "name": "%APPNAME_LOWER%",
                "version": "1.0.0",
                "description": "%APPNAME% - UI5 Application",
                "scripts": {
                    "start": "ui5 serve --open index.html",
                    "build": "ui5 build --clean-dest --include-task generateManifestBundle",
                    "build:mta": "mbt build",
                    "deploy": "npm run build && fiori deploy --config ui5-deploy.yaml",
                    "deploy:cf": "npm run build:mta && cf deploy mta_archives/*.mtar",
                    "lint": "eslint webapp"
                },
                "devDependencies": {
                    "@ui5/cli": "^3.0.0",
                    "@sap/ux-ui5-tooling": "^1.14.0",
                    "@sap/ux-specification": "^1.120.0",
                    "mbt": "^1.2.0"
                }
            }
            """.replace("%APPNAME%", appName).replace("%APPNAME_LOWER%", appNameLower));

        // ui5.yaml
        files.put("ui5.yaml", """
            specVersion: "3.0"
            metadata:
              name: %APPNAME_LOWER%
            type: application
            framework:
              name: SAPUI5
              version: "1.120.0"
              libraries:
                - name: sap.m
                - name: sap.ui.core
                - name: sap.ui.layout
                - name: sap.ui.table
            server:
              customMiddleware:
                - name: fiori-tools-proxy
                  afterMiddleware: compression
                  configuration:
                    ignoreCertError: true
                    ui5:
                      path:
                        - /resources
                        - /test-resources
                      url: https://ui5.sap.com
                    backend:
                      - path: /sap
                        url: https://your-sap-server:port
                        destination: SAP_BACKEND
            """.replace("%APPNAME_LOWER%", appNameLower));

        // ui5-deploy.yaml
        files.put("ui5-deploy.yaml", """
            specVersion: '3.0'
            metadata:
              name: %APPNAME_LOWER%
            type: application
            builder:
              resources:
                excludes:
                  - "/test/**"
                  - "/localService/**"
            deployer:
              type: abap
              app:
                name: Z%APPNAME_UPPER%
                package: $TMP
                transport: DEVK900001
                description: %APPNAME% Application
              target:
                destination: SAP_BACKEND
            """.replace("%APPNAME%", appName)
               .replace("%APPNAME_LOWER%", appNameLower)
               .replace("%APPNAME_UPPER%", appName.toUpperCase().replace(" ", "_").replace("-", "_")));

        // mta.yaml (BTP Deployment)
        files.put("mta.yaml", """
            _schema-version: "3.2"
            ID: %APPNAME_LOWER%
            version: 1.0.0
            description: %APPNAME% MTA Application

            parameters:
              enable-parallel-deployments: true

            modules:
              - name: %APPNAME_LOWER%-app
                type: html5
                path: .
                build-parameters:
                  builder: custom
                  commands:
                    - npm install
                    - npm run build
                  supported-platforms: []
                  build-result: dist

              - name: %APPNAME_LOWER%-deployer
                type: com.sap.application.content
                path: .
                requires:
                  - name: %APPNAME_LOWER%-html5-repo-host
                    parameters:
                      content-target: true
                build-parameters:
                  build-result: resources
                  requires:
                    - artifacts:
                        - dist/**
                      name: %APPNAME_LOWER%-app
                      target-path: resources/

              - name: %APPNAME_LOWER%-destination-content
                type: com.sap.application.content
                requires:
                  - name: %APPNAME_LOWER%-destination-service
                    parameters:
                      content-target: true
                  - name: %APPNAME_LOWER%-html5-repo-host
                    parameters:
                      service-key:
                        name: %APPNAME_LOWER%-html5-repo-host-key
                  - name: %APPNAME_LOWER%-uaa
                    parameters:
                      service-key:
                        name: %APPNAME_LOWER%-uaa-key
                parameters:
                  content:
                    instance:
                      destinations:
                        - Name: %APPNAME_LOWER%-html5-repo-host
                          ServiceInstanceName: %APPNAME_LOWER%-html5-repo-host
                          ServiceKeyName: %APPNAME_LOWER%-html5-repo-host-key
                          sap.cloud.service: %APPNAME_LOWER%
                        - Authentication: OAuth2UserTokenExchange
                          Name: %APPNAME_LOWER%-uaa
                          ServiceInstanceName: %APPNAME_LOWER%-uaa
                          ServiceKeyName: %APPNAME_LOWER%-uaa-key
                          sap.cloud.service: %APPNAME_LOWER%
                      existing_destinations_policy: update
                build-parameters:
                  no-source: true

            resources:
              - name: %APPNAME_LOWER%-html5-repo-host
                type: org.cloudfoundry.managed-service
                parameters:
                  service: html5-apps-repo
                  service-plan: app-host

              - name: %APPNAME_LOWER%-destination-service
                type: org.cloudfoundry.managed-service
                parameters:
                  config:
                    HTML5Runtime_enabled: true
                    init_data:
                      instance:
                        destinations:
                          - Authentication: NoAuthentication
                            Name: ui5
                            ProxyType: Internet
                            Type: HTTP
                            URL: https://ui5.sap.com
                        existing_destinations_policy: update
                    version: 1.0.0
                  service: destination
                  service-plan: lite

              - name: %APPNAME_LOWER%-uaa
                type: org.cloudfoundry.managed-service
                parameters:
                  path: ./xs-security.json
                  service: xsuaa
                  service-plan: application
            """.replace("%APPNAME%", appName).replace("%APPNAME_LOWER%", appNameLower));

        // xs-security.json
        files.put("xs-security.json", """
            {
                "xsappname": "%APPNAME_LOWER%",
                "tenant-mode": "dedicated",
                "scopes": [],
                "attributes": [],
                "role-templates": []
            }
            """.replace("%APPNAME_LOWER%", appNameLower));

        // Returns the fourteen entries. Runtime files sit under webapp/ and build, deploy and
        // platform descriptors sit at the root, as the ui5 and mta tooling expect. The two
        // properties bundles carry the same keys, so a key added to one must be added to the
        // other; otherwise the Hebrew locale falls back to the default bundle for that key. The
        // namespace is substituted as given, so a dotted value such as my.app becomes
        // my.app.view.Main and my.app.controller.Main in the view and controller names.
        return files;
    }

    // ========== VUE 3 TEMPLATE (Vuetify + Pinia + Axios) ==========
    public static Map<String, String> getVueTemplate(String appName) {
        // The Vue files depend on each other. main.js installs Pinia, the router and Vuetify
        // before mounting App.vue. The router lazy-loads the four views through the '@' alias that
        // vite.config.js maps to ./src. The views share the Pinia store in dataStore.js, which
        // calls the axios instance from odataClient.js. App.vue provides showSnackbar, and the
        // views pick it up with inject. Because these links are plain text inside the map values,
        // renaming a key such as src/services/odataClient.js also means editing the imports in the
        // files that name it.
        Map<String, String> files = new LinkedHashMap<>();
        // The lower form fills the package name, the nginx root, ui5.yaml, ui5-deploy.yaml and
        // dist/manifest.json, so "My App" yields the root /var/www/my-app/dist. The upper form is
        // computed the same way in .env.example and in odataClient.js. As a result, the default
        // service path in the client matches the VITE_SAP_SERVICE_PATH sample, for example
        // /sap/opu/odata/sap/ZMY_APP_SRV for "My App". Several files here, such as vite.config.js,
        // main.js and router/index.js, get no replace call at all and are emitted exactly as
        // written.
        String appNameLower = appName.toLowerCase().replace(" ", "-");

        // package.json
        files.put("package.json", """
            {
                "name": "%APPNAME_LOWER%",
                "version": "1.0.0",
                "private": true,
                "type": "module",
                "scripts": {
                    "dev": "vite",
                    "build": "vite build",
                    "preview": "vite preview",
                    "build:btp": "vite build --base=./ && npm run copy:xs",
                    "copy:xs": "cp xs-app.json manifest.json dist/",
                    "deploy:abap": "npm run build && ui5 deploy --config ui5-deploy.yaml",
                    "lint": "eslint . --ext .vue,.js,.jsx,.cjs,.mjs --fix"
                },
                "dependencies": {
                    "vue": "^3.4.0",
                    "vue-router": "^4.2.5",
                    "pinia": "^2.1.7",
                    "axios": "^1.6.5",
                    "vuetify": "^3.5.0",
                    "@mdi/font": "^7.4.0"
                },
                "devDependencies": {
                    "@vitejs/plugin-vue": "^5.0.0",
                    "vite": "^5.0.0",
                    "vite-plugin-vuetify": "^2.0.0",
                    "sass": "^1.70.0",
                    "@ui5/cli": "^3.0.0",
                    "@sap/ux-ui5-tooling": "^1.14.0"
                }
            }
            """.replace("%APPNAME_LOWER%", appNameLower));

        // .env.example
        files.put(".env.example", """
            # SAP OData Service Configuration
            VITE_SAP_HOST=https://your-sap-server:port
            VITE_SAP_SERVICE_PATH=/sap/opu/odata/sap/Z%APPNAME_UPPER%_SRV
            VITE_SAP_USERNAME=your_username
            VITE_SAP_PASSWORD=your_password
            VITE_SAP_CLIENT=100
            """.replace("%APPNAME_UPPER%", appName.toUpperCase().replace(" ", "_").replace("-", "_")));

        // vite.config.js
        files.put("vite.config.js", """
            import { defineConfig, loadEnv } from 'vite'
            import vue from '@vitejs/plugin-vue'
            import vuetify from 'vite-plugin-vuetify'
            import path from 'path'

            export default defineConfig(({ mode }) => {
                // Vite puts .env only into the app's import.meta.env; the proxy below reads it from process.env
                Object.assign(process.env, loadEnv(mode, process.cwd()))
                return {
                plugins: [
                    vue(),
                    vuetify({ autoImport: true })
                ],
                base: './',
                resolve: {
                    alias: {
                        '@': path.resolve(__dirname, './src')
                    }
                },
                server: {
                    port: 3000,
                    proxy: {
                        '/sap': {
                            target: process.env.VITE_SAP_HOST || 'https://your-sap-server:port',
                            changeOrigin: true,
                            secure: false,
                            configure: (proxy, options) => {
                                proxy.on('proxyReq', (proxyReq, req, res) => {
                                    // Add Basic Auth from environment variables
                                    const username = process.env.VITE_SAP_USERNAME
                                    const password = process.env.VITE_SAP_PASSWORD
                                    if (username && password) {
                                        const auth = Buffer.from(`${username}:${password}`).toString('base64')
                                        proxyReq.setHeader('Authorization', `Basic ${auth}`)
                                    }
                                    // Add SAP Client
                                    const client = process.env.VITE_SAP_CLIENT
                                    if (client) {
                                        proxyReq.setHeader('sap-client', client)
                                    }
                                    console.log(`[Proxy] ${req.method} ${req.url}`)
                                })
                                proxy.on('error', (err, req, res) => {
                                    console.error('Proxy error:', err)
                                })
                            }
                        }
                    }
                },
                build: {
                    outDir: 'dist',
                    assetsDir: 'assets',
                    rollupOptions: {
                        output: {
                            manualChunks: {
                                vendor: ['vue', 'vue-router', 'pinia'],
                                vuetify: ['vuetify']
                            }
                        }
                    }
                }
                }
            })
            """);

        // index.html
        files.put("index.html", """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>%APPNAME%</title>
                <link rel="icon" type="image/svg+xml" href="/favicon.svg">
            </head>
            <body>
                <div id="app"></div>
                <script type="module" src="/src/main.js"></script>
            </body>
            </html>
            """.replace("%APPNAME%", appName));

        // src/main.js
        files.put("src/main.js", """
            import { createApp } from 'vue'
            import { createPinia } from 'pinia'
            import App from './App.vue'
            import router from './router'

            // Vuetify
            import 'vuetify/styles'
            import { createVuetify } from 'vuetify'
            import * as components from 'vuetify/components'
            import * as directives from 'vuetify/directives'
            import '@mdi/font/css/materialdesignicons.css'

            const vuetify = createVuetify({
                components,
                directives,
                theme: {
                    defaultTheme: 'light',
                    themes: {
                        light: {
                            colors: {
                                primary: '#0a6ed1',
                                secondary: '#424242',
                                accent: '#82B1FF',
                                error: '#FF5252',
                                info: '#2196F3',
                                success: '#4CAF50',
                                warning: '#FFC107',
                            },
                        },
                    },
                },
            })

            const app = createApp(App)
            const pinia = createPinia()

            app.use(pinia)
            app.use(router)
            app.use(vuetify)

            app.mount('#app')
            """);

        // src/App.vue
        files.put("src/App.vue", """
            <template>
              <v-app>
                <v-app-bar color="primary" prominent>
                  <v-app-bar-nav-icon variant="text" @click.stop="drawer = !drawer"></v-app-bar-nav-icon>
                  <v-toolbar-title>%APPNAME%</v-toolbar-title>
                  <v-spacer></v-spacer>
                  <v-btn icon @click="refreshData">
                    <v-icon>mdi-refresh</v-icon>
                  </v-btn>
                </v-app-bar>

                <v-navigation-drawer v-model="drawer" app>
                  <v-list nav>
                    <v-list-item prepend-icon="mdi-home" title="Home" to="/" exact></v-list-item>
                    <v-list-item prepend-icon="mdi-table" title="Data" to="/data"></v-list-item>
                    <v-list-item prepend-icon="mdi-information" title="About" to="/about"></v-list-item>
                  </v-list>
                  <template v-slot:append>
                    <div class="pa-2">
                      <v-btn block variant="outlined" size="small">
                        Powered by Sample Studio
                      </v-btn>
                    </div>
                  </template>
                </v-navigation-drawer>

                <v-main>
                  <v-container fluid>
                    <router-view />
                  </v-container>
                </v-main>

                <v-snackbar v-model="snackbar.show" :color="snackbar.color" :timeout="3000">
                  {{ snackbar.text }}
                </v-snackbar>
              </v-app>
            </template>

            <script setup>
            import { ref, provide } from 'vue'

            const drawer = ref(true)
            const snackbar = ref({
              show: false,
              text: '',
              color: 'success'
            })

            // Provide snackbar to child components
            const showSnackbar = (text, color = 'success') => {
              snackbar.value = { show: true, text, color }
            }
            provide('showSnackbar', showSnackbar)

            const refreshData = () => {
              window.location.reload()
            }
            </script>
            """.replace("%APPNAME%", appName));

        // src/router/index.js
        files.put("src/router/index.js", """
            import { createRouter, createWebHashHistory } from 'vue-router'

            const routes = [
                {
                    path: '/',
                    name: 'Home',
                    component: () => import('@/views/Home.vue')
                },
                {
                    path: '/data',
                    name: 'Data',
                    component: () => import('@/views/DataList.vue')
                },
                {
                    path: '/data/:id',
                    name: 'DataDetail',
                    component: () => import('@/views/DataDetail.vue'),
                    props: true
                },
                {
                    path: '/about',
                    name: 'About',
                    component: () => import('@/views/About.vue')
                }
            ]

            const router = createRouter({
                history: createWebHashHistory(),
                routes
            })

            export default router
            """);

        // src/views/Home.vue
        files.put("src/views/Home.vue", """
            <template>
              <div>
                <v-row>
                  <v-col cols="12">
                    <h1 class="text-h4 mb-4">Welcome to %APPNAME%</h1>
                  </v-col>
                </v-row>

                <v-row>
                  <v-col v-for="stat in stats" :key="stat.label" cols="12" sm="6" md="3">
                    <v-card :color="stat.color" variant="tonal">
                      <v-card-text class="text-center">
                        <div class="text-h3 font-weight-bold">{{ stat.value }}</div>
                        <div class="text-subtitle-1">{{ stat.label }}</div>
                      </v-card-text>
                    </v-card>
                  </v-col>
                </v-row>

                <v-row class="mt-4">
                  <v-col cols="12" md="6">
                    <v-card>
                      <v-card-title>
                        <v-icon class="mr-2">mdi-lightning-bolt</v-icon>
                        Quick Actions
                      </v-card-title>
                      <v-card-text>
                        <v-btn color="primary" class="mr-2" to="/data">
                          <v-icon start>mdi-table</v-icon>
                          View Data
                        </v-btn>
                        <v-btn color="secondary" @click="refreshStats">
                          <v-icon start>mdi-refresh</v-icon>
                          Refresh Stats
                        </v-btn>
                      </v-card-text>
                    </v-card>
                  </v-col>

                  <v-col cols="12" md="6">
                    <v-card>
                      <v-card-title>
                        <v-icon class="mr-2">mdi-information</v-icon>
                        System Info
                      </v-card-title>
                      <v-card-text>
                        <v-list density="compact">
                          <v-list-item>
                            <v-list-item-title>Backend Status</v-list-item-title>
                            <template v-slot:append>
                              <v-chip :color="connected ? 'success' : 'error'" size="small">
                                {{ connected ? 'Connected' : 'Disconnected' }}
                              </v-chip>
                            </template>
                          </v-list-item>
                          <v-list-item>
                            <v-list-item-title>Last Updated</v-list-item-title>
                            <template v-slot:append>
                              {{ lastUpdated }}
                            </template>
                          </v-list-item>
                        </v-list>
                      </v-card-text>
                    </v-card>
                  </v-col>
                </v-row>
              </div>
            </template>

            <script setup>
            import { ref, onMounted, inject } from 'vue'
            import { useDataStore } from '@/stores/dataStore'

            const dataStore = useDataStore()
            const showSnackbar = inject('showSnackbar')

            const connected = ref(false)
            const lastUpdated = ref('-')
            const stats = ref([
              { label: 'Total Records', value: 0, color: 'primary' },
              { label: 'Active', value: 0, color: 'success' },
              { label: 'Pending', value: 0, color: 'warning' },
              { label: 'Errors', value: 0, color: 'error' }
            ])

            const refreshStats = async () => {
              try {
                await dataStore.fetchData()
                stats.value[0].value = dataStore.items.length
                stats.value[1].value = dataStore.items.filter(i => i.Status === 'A').length
                stats.value[2].value = dataStore.items.filter(i => i.Status === 'P').length
                stats.value[3].value = dataStore.items.filter(i => i.Status === 'E').length
                connected.value = true
                lastUpdated.value = new Date().toLocaleString()
                showSnackbar('Stats refreshed successfully')
              } catch (error) {
                connected.value = false
                showSnackbar(error.message, 'error')
              }
            }

            onMounted(() => {
              refreshStats()
            })
            </script>
            """.replace("%APPNAME%", appName));

        // src/views/DataList.vue
        files.put("src/views/DataList.vue", """
            <template>
              <div>
                <v-row class="mb-4">
                  <v-col>
                    <h1 class="text-h4">Data Management</h1>
                  </v-col>
                  <v-col cols="auto">
                    <v-btn color="primary" @click="openCreateDialog">
                      <v-icon start>mdi-plus</v-icon>
                      Create New
                    </v-btn>
                  </v-col>
                </v-row>

                <v-card>
                  <v-card-title>
                    <v-text-field
                      v-model="search"
                      prepend-inner-icon="mdi-magnify"
                      label="Search"
                      single-line
                      hide-details
                      density="compact"
                      class="mr-4"
                      style="max-width: 300px"
                    ></v-text-field>
                    <v-spacer></v-spacer>
                    <v-btn icon @click="refreshData" :loading="loading">
                      <v-icon>mdi-refresh</v-icon>
                    </v-btn>
                  </v-card-title>

                  <v-data-table
                    :headers="headers"
                    :items="items"
                    :search="search"
                    :loading="loading"
                    loading-text="Loading data..."
                    hover
                    @click:row="onRowClick"
                  >
                    <template v-slot:item.Status="{ item }">
                      <v-chip :color="getStatusColor(item.Status)" size="small">
                        {{ item.Status }}
                      </v-chip>
                    </template>

                    <template v-slot:item.actions="{ item }">
                      <v-btn icon size="small" @click.stop="editItem(item)">
                        <v-icon size="small">mdi-pencil</v-icon>
                      </v-btn>
                      <v-btn icon size="small" color="error" @click.stop="deleteItem(item)">
                        <v-icon size="small">mdi-delete</v-icon>
                      </v-btn>
                    </template>

                    <template v-slot:no-data>
                      <v-btn color="primary" @click="refreshData">
                        Load Data
                      </v-btn>
                    </template>
                  </v-data-table>
                </v-card>

                <!-- Create/Edit Dialog -->
                <v-dialog v-model="dialog" max-width="600">
                  <v-card>
                    <v-card-title>
                      {{ editMode ? 'Edit Item' : 'Create New Item' }}
                    </v-card-title>
                    <v-card-text>
                      <v-form ref="form" v-model="formValid">
                        <v-text-field
                          v-model="formData.ID"
                          label="ID"
                          :disabled="editMode"
                          :rules="[v => !!v || 'ID is required']"
                        ></v-text-field>
                        <v-text-field
                          v-model="formData.Description"
                          label="Description"
                          :rules="[v => !!v || 'Description is required']"
                        ></v-text-field>
                        <v-select
                          v-model="formData.Status"
                          :items="statusOptions"
                          label="Status"
                        ></v-select>
                      </v-form>
                    </v-card-text>
                    <v-card-actions>
                      <v-spacer></v-spacer>
                      <v-btn @click="dialog = false">Cancel</v-btn>
                      <v-btn color="primary" @click="saveItem" :disabled="!formValid">
                        Save
                      </v-btn>
                    </v-card-actions>
                  </v-card>
                </v-dialog>

                <!-- Delete Confirmation -->
                <v-dialog v-model="deleteDialog" max-width="400">
                  <v-card>
                    <v-card-title>Confirm Delete</v-card-title>
                    <v-card-text>Are you sure you want to delete this item?</v-card-text>
                    <v-card-actions>
                      <v-spacer></v-spacer>
                      <v-btn @click="deleteDialog = false">Cancel</v-btn>
                      <v-btn color="error" @click="confirmDelete">Delete</v-btn>
                    </v-card-actions>
                  </v-card>
                </v-dialog>
              </div>
            </template>

            <script setup>
            import { ref, onMounted, inject } from 'vue'
            import { useRouter } from 'vue-router'
            import { useDataStore } from '@/stores/dataStore'

            const router = useRouter()
            const dataStore = useDataStore()
            const showSnackbar = inject('showSnackbar')

            const search = ref('')
            const loading = ref(false)
            const dialog = ref(false)
            const deleteDialog = ref(false)
            const editMode = ref(false)
            const formValid = ref(false)
            const selectedItem = ref(null)

            const headers = [
              { title: 'ID', key: 'ID', sortable: true },
              { title: 'Description', key: 'Description', sortable: true },
              { title: 'Status', key: 'Status', sortable: true },
              { title: 'Actions', key: 'actions', sortable: false, align: 'end' }
            ]

            const statusOptions = ['Active', 'Pending', 'Inactive']

            const formData = ref({
              ID: '',
              Description: '',
              Status: 'Active'
            })

            const items = ref([])

            const getStatusColor = (status) => {
              const colors = { Active: 'success', Pending: 'warning', Inactive: 'grey' }
              return colors[status] || 'grey'
            }

            const refreshData = async () => {
              loading.value = true
              try {
                await dataStore.fetchData()
                items.value = dataStore.items
              } catch (error) {
                showSnackbar(error.message, 'error')
              } finally {
                loading.value = false
              }
            }

            const onRowClick = (event, { item }) => {
              router.push(`/data/${item.ID}`)
            }

            const openCreateDialog = () => {
              editMode.value = false
              formData.value = { ID: '', Description: '', Status: 'Active' }
              dialog.value = true
            }

            const editItem = (item) => {
              editMode.value = true
              formData.value = { ...item }
              dialog.value = true
            }

            const deleteItem = (item) => {
              selectedItem.value = item
              deleteDialog.value = true
            }

            const saveItem = async () => {
              try {
                if (editMode.value) {
                  await dataStore.updateItem(formData.value)
                  showSnackbar('Item updated successfully')
                } else {
                  await dataStore.createItem(formData.value)
                  showSnackbar('Item created successfully')
                }
                dialog.value = false
                refreshData()
              } catch (error) {
                showSnackbar(error.message, 'error')
              }
            }

            const confirmDelete = async () => {
              try {
                await dataStore.deleteItem(selectedItem.value.ID)
                showSnackbar('Item deleted successfully')
                deleteDialog.value = false
                refreshData()
              } catch (error) {
                showSnackbar(error.message, 'error')
              }
            }

            onMounted(() => {
              refreshData()
            })
            </script>
            """);

        // src/views/DataDetail.vue
        files.put("src/views/DataDetail.vue", """
            <template>
              <div>
                <v-btn class="mb-4" variant="text" @click="goBack">
                  <v-icon start>mdi-arrow-left</v-icon>
                  Back to List
                </v-btn>

                <v-card v-if="item" :loading="loading">
                  <v-card-title class="text-h5">
                    {{ item.Description }}
                    <v-chip :color="getStatusColor(item.Status)" class="ml-2">
                      {{ item.Status }}
                    </v-chip>
                  </v-card-title>

                  <v-card-text>
                    <v-row>
                      <v-col cols="12" md="6">
                        <v-list>
                          <v-list-item>
                            <v-list-item-title>ID</v-list-item-title>
                            <v-list-item-subtitle>{{ item.ID }}</v-list-item-subtitle>
                          </v-list-item>
                          <v-list-item>
                            <v-list-item-title>Description</v-list-item-title>
                            <v-list-item-subtitle>{{ item.Description }}</v-list-item-subtitle>
                          </v-list-item>
                          <v-list-item>
                            <v-list-item-title>Status</v-list-item-title>
                            <v-list-item-subtitle>{{ item.Status }}</v-list-item-subtitle>
                          </v-list-item>
                        </v-list>
                      </v-col>
                    </v-row>
                  </v-card-text>

                  <v-card-actions>
                    <v-btn color="primary" @click="editItem">
                      <v-icon start>mdi-pencil</v-icon>
                      Edit
                    </v-btn>
                    <v-btn color="error" variant="outlined" @click="deleteItem">
                      <v-icon start>mdi-delete</v-icon>
                      Delete
                    </v-btn>
                  </v-card-actions>
                </v-card>

                <v-alert v-else-if="error" type="error">
                  {{ error }}
                </v-alert>
              </div>
            </template>

            <script setup>
            import { ref, onMounted, inject } from 'vue'
            import { useRouter, useRoute } from 'vue-router'
            import { useDataStore } from '@/stores/dataStore'

            const props = defineProps(['id'])
            const router = useRouter()
            const route = useRoute()
            const dataStore = useDataStore()
            const showSnackbar = inject('showSnackbar')

            const item = ref(null)
            const loading = ref(true)
            const error = ref(null)

            const getStatusColor = (status) => {
              const colors = { Active: 'success', Pending: 'warning', Inactive: 'grey' }
              return colors[status] || 'grey'
            }

            const goBack = () => router.push('/data')

            const editItem = () => {
              // Implement edit navigation or dialog
            }

            const deleteItem = async () => {
              if (confirm('Are you sure you want to delete this item?')) {
                try {
                  await dataStore.deleteItem(item.value.ID)
                  showSnackbar('Item deleted')
                  goBack()
                } catch (err) {
                  showSnackbar(err.message, 'error')
                }
              }
            }

            onMounted(async () => {
              try {
                const id = props.id || route.params.id
                item.value = await dataStore.getItem(id)
              } catch (err) {
                error.value = err.message
              } finally {
                loading.value = false
              }
            })
            </script>
            """);

        // src/views/About.vue
        files.put("src/views/About.vue", """
            <template>
              <v-card max-width="600" class="mx-auto">
                <v-card-title class="text-h5">
                  <v-icon class="mr-2">mdi-information</v-icon>
                  About %APPNAME%
                </v-card-title>

                <v-card-text>
                  <p class="mb-4">
                    This application was scaffolded by <strong>Sample Studio</strong> -
                    the AI coding assistant for SAP developers.
                  </p>

                  <v-list>
                    <v-list-item>
                      <template v-slot:prepend>
                        <v-icon>mdi-tag</v-icon>
                      </template>
                      <v-list-item-title>Version</v-list-item-title>
                      <v-list-item-subtitle>1.0.0</v-list-item-subtitle>
                    </v-list-item>

                    <v-list-item>
                      <template v-slot:prepend>
                        <v-icon>mdi-vuejs</v-icon>
                      </template>
                      <v-list-item-title>Framework</v-list-item-title>
                      <v-list-item-subtitle>Vue 3 + Vuetify 3</v-list-item-subtitle>
                    </v-list-item>

                    <v-list-item>
                      <template v-slot:prepend>
                        <v-icon>mdi-api</v-icon>
                      </template>
                      <v-list-item-title>Backend</v-list-item-title>
                      <v-list-item-subtitle>SAP OData Service</v-list-item-subtitle>
                    </v-list-item>
                  </v-list>
                </v-card-text>

                <v-card-actions>
                  <v-btn color="primary" href="https://sample-studio.example" target="_blank">
                    Learn More
                  </v-btn>
                </v-card-actions>
              </v-card>
            </template>
            """.replace("%APPNAME%", appName));

        // src/stores/dataStore.js (Pinia)
        files.put("src/stores/dataStore.js", """
            import { defineStore } from 'pinia'
            import { odataClient } from '@/services/odataClient'

            export const useDataStore = defineStore('data', {
                state: () => ({
                    items: [],
                    currentItem: null,
                    loading: false,
                    error: null
                }),

                getters: {
                    stats: (state) => ({
                        total: state.items.length,
                        active: state.items.filter(i => i.Status === 'Active').length,
                        pending: state.items.filter(i => i.Status === 'Pending').length
                    })
                },

                actions: {
                    async fetchData(filters = {}) {
                        this.loading = true
                        this.error = null

                        try {
                            const params = new URLSearchParams()
                            if (filters.search) {
                                params.append('$filter', `substringof('${filters.search}', Description)`)
                            }
                            if (filters.top) {
                                params.append('$top', filters.top)
                            }
                            if (filters.skip) {
                                params.append('$skip', filters.skip)
                            }

                            const response = await odataClient.get('/EntitySet?' + params.toString())
                            // Handle both OData V2 and V4 response formats
                            this.items = response.data.d?.results || response.data.value || []
                        } catch (error) {
                            this.error = error.message
                            throw error
                        } finally {
                            this.loading = false
                        }
                    },

                    async getItem(id) {
                        try {
                            const response = await odataClient.get(`/EntitySet('${id}')`)
                            this.currentItem = response.data.d || response.data
                            return this.currentItem
                        } catch (error) {
                            this.error = error.message
                            throw error
                        }
                    },

                    async createItem(item) {
                        try {
                            const response = await odataClient.post('/EntitySet', item)
                            const newItem = response.data.d || response.data
                            this.items.push(newItem)
                            return newItem
                        } catch (error) {
                            this.error = error.message
                            throw error
                        }
                    },

                    async updateItem(item) {
                        try {
                            await odataClient.put(`/EntitySet('${item.ID}')`, item)
                            const index = this.items.findIndex(i => i.ID === item.ID)
                            if (index !== -1) {
                                this.items[index] = item
                            }
                            return item
                        } catch (error) {
                            this.error = error.message
                            throw error
                        }
                    },

                    async deleteItem(id) {
                        try {
                            await odataClient.delete(`/EntitySet('${id}')`)
                            this.items = this.items.filter(i => i.ID !== id)
                        } catch (error) {
                            this.error = error.message
                            throw error
                        }
                    }
                }
            })
            """);

        // src/services/odataClient.js
        files.put("src/services/odataClient.js", """
            import axios from 'axios'

            // Get service path from environment or use default
            const servicePath = import.meta.env.VITE_SAP_SERVICE_PATH || '/sap/opu/odata/sap/Z%APPNAME_UPPER%_SRV'

            const odataClient = axios.create({
                baseURL: servicePath,
                headers: {
                    'Accept': 'application/json',
                    'Content-Type': 'application/json'
                },
                withCredentials: true
            })

            // Store CSRF token
            let csrfToken = null

            // Request interceptor - add CSRF token for mutating requests
            odataClient.interceptors.request.use(async (config) => {
                const mutatingMethods = ['POST', 'PUT', 'PATCH', 'DELETE']

                if (mutatingMethods.includes(config.method?.toUpperCase())) {
                    // Fetch CSRF token if not available
                    if (!csrfToken) {
                        try {
                            const tokenResponse = await axios.head(servicePath + '/', {
                                headers: { 'X-CSRF-Token': 'Fetch' },
                                withCredentials: true
                            })
                            csrfToken = tokenResponse.headers['x-csrf-token']
                        } catch (e) {
                            console.warn('Could not fetch CSRF token:', e.message)
                        }
                    }

                    if (csrfToken) {
                        config.headers['X-CSRF-Token'] = csrfToken
                    }
                }

                return config
            })

            // Response interceptor - handle errors and token refresh
            odataClient.interceptors.response.use(
                response => response,
                async error => {
                    // Handle CSRF token expiry (403)
                    if (error.response?.status === 403) {
                        csrfToken = null  // Reset token
                        // Optionally retry the request
                    }

                    // Extract error message from OData error response
                    let message = 'An error occurred'

                    if (error.response?.data?.error?.message) {
                        // OData V2 format
                        message = error.response.data.error.message.value || error.response.data.error.message
                    } else if (error.response?.data?.error?.details) {
                        // OData V4 format
                        message = error.response.data.error.details[0]?.message || error.response.data.error.message
                    } else if (error.message) {
                        message = error.message
                    }

                    return Promise.reject(new Error(message))
                }
            )

            // Export for use in components
            export { odataClient }
            export default odataClient
            """.replace("%APPNAME_UPPER%", appName.toUpperCase().replace(" ", "_").replace("-", "_")));

        // nginx.conf
        files.put("nginx.conf", """
            # NGINX Configuration for %APPNAME% Production
            # Place this file in /etc/nginx/sites-available/%APPNAME_LOWER%

            server {
                listen 80;
                server_name your-domain.com;  # Replace with your domain

                # Root directory for Vue app
                root /var/www/%APPNAME_LOWER%/dist;
                index index.html;

                # Serve Vue app (SPA routing)
                location / {
                    try_files $uri $uri/ /index.html;
                }

                # Proxy SAP OData requests to backend
                location /sap/ {
                    proxy_pass https://your-sap-server:port;
                    proxy_set_header Host $host;
                    proxy_set_header X-Real-IP $remote_addr;
                    proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;
                    proxy_set_header X-Forwarded-Proto $scheme;

                    # SSL Settings (if SAP has self-signed cert)
                    proxy_ssl_verify off;

                    # Timeouts
                    proxy_connect_timeout 60s;
                    proxy_send_timeout 60s;
                    proxy_read_timeout 60s;

                    # Buffer settings
                    proxy_buffering off;
                }

                # Gzip compression
                gzip on;
                gzip_types text/css application/javascript application/json;
                gzip_min_length 1000;

                # Security headers
                add_header X-Frame-Options "SAMEORIGIN" always;
                add_header X-Content-Type-Options "nosniff" always;
                add_header X-XSS-Protection "1; mode=block" always;
            }
            """.replace("%APPNAME%", appName).replace("%APPNAME_LOWER%", appNameLower));

        // .gitignore
        files.put(".gitignore", """
            # Dependencies
            node_modules/

            # Build output
            dist/

            # Environment variables
            .env
            .env.local
            .env.*.local

            # IDE
            .idea/
            .vscode/
            *.swp
            *.swo

            # OS
            .DS_Store
            Thumbs.db

            # Logs
            *.log
            npm-debug.log*

            # SAP
            mta_archives/
            """);

        // README.md
        files.put("README.md", """
            # %APPNAME%

            Vue 3 + Vuetify application consuming SAP OData services.

            ## 🚀 Quick Start

            ```bash
            # Install dependencies
            npm install

            # Configure environment (copy and edit)
            cp .env.example .env

            # Start development server
            npm run dev
            ```

            ## 📁 Project Structure

            ```
            src/
            ├── App.vue              # Main application component
            ├── main.js              # Application entry point
            ├── router/              # Vue Router configuration
            ├── stores/              # Pinia stores
            ├── services/            # API clients (OData)
            └── views/               # Page components
                ├── Home.vue
                ├── DataList.vue
                ├── DataDetail.vue
                └── About.vue
            ```

            ## 🔧 Configuration

            Edit `.env` file with your SAP system details:

            ```env
            VITE_SAP_HOST=https://your-sap-server:port
            VITE_SAP_SERVICE_PATH=/sap/opu/odata/sap/YOUR_SERVICE
            VITE_SAP_USERNAME=your_user
            VITE_SAP_PASSWORD=your_password
            VITE_SAP_CLIENT=100
            ```

            ## 📦 Deployment

            ### SAP BSP (On-Premise)
            ```bash
            npm run deploy:abap
            ```

            ### SAP BTP (Cloud Foundry)
            ```bash
            npm run build:btp
            cf push
            ```

            ### Standalone (nginx)
            ```bash
            npm run build
            # Copy dist/ to your web server
            ```

            ## 🛠️ Built With

            - [Vue 3](https://vuejs.org/) - Progressive JavaScript Framework
            - [Vuetify 3](https://vuetifyjs.com/) - Material Design Component Framework
            - [Pinia](https://pinia.vuejs.org/) - State Management
            - [Vite](https://vitejs.dev/) - Build Tool

            ---
            *Generated by Sample Studio*
            """.replace("%APPNAME%", appName));

        // xs-app.json for BTP
        files.put("xs-app.json", """
            {
                "welcomeFile": "/index.html",
                "authenticationMethod": "route",
                "routes": [
                    {
                        "source": "^/sap/opu/odata/(.*)$",
                        "target": "/sap/opu/odata/$1",
                        "destination": "SAP_BACKEND",
                        "authenticationType": "xsuaa",
                        "csrfProtection": true
                    },
                    {
                        "source": "^(.*)$",
                        "target": "$1",
                        "service": "html5-apps-repo-rt",
                        "authenticationType": "xsuaa"
                    }
                ]
            }
            """);

        // ui5-deploy.yaml
        files.put("ui5-deploy.yaml", """
            specVersion: '3.0'
            metadata:
              name: %APPNAME_LOWER%
            type: application
            builder:
              customTasks:
                - name: webide-extension-task-updateManifestJson
                  beforeTask: generateManifestBundle
              resources:
                excludes:
                  - "/test/**"
                  - "/node_modules/**"
                  - "/.git/**"
                  - "/.env*"
            deployer:
              type: abap
              app:
                name: Z%APPNAME_UPPER%
                package: $TMP
                transport: DEVK900001
                description: %APPNAME% Vue Application
              target:
                destination: SAP_BACKEND
            """.replace("%APPNAME%", appName)
               .replace("%APPNAME_LOWER%", appNameLower)
               .replace("%APPNAME_UPPER%", appName.toUpperCase().replace(" ", "_").replace("-", "_")));

        // ui5.yaml
        files.put("ui5.yaml", """
            specVersion: "3.0"
            metadata:
              name: %APPNAME_LOWER%
            type: application
            framework:
              name: SAPUI5
              version: "1.120.0"
            """.replace("%APPNAME_LOWER%", appNameLower));

        // dist/manifest.json
        files.put("dist/manifest.json", """
            {
                "sap.app": {
                    "id": "%APPNAME_LOWER%",
                    "type": "application",
                    "title": "%APPNAME%",
                    "applicationVersion": { "version": "1.0.0" }
                }
            }
            """.replace("%APPNAME%", appName).replace("%APPNAME_LOWER%", appNameLower));

        // Returns twenty entries in put order, ending with dist/manifest.json. The ui5.yaml and
        // ui5-deploy.yaml entries serve only the deploy:abap script in package.json; the Vue app
        // itself is built and served by Vite. The xs-app.json routes are the same as in the UI5
        // freestyle builder, so a routing change meant for both builders has to be made in both
        // text blocks.
        return files;
    }

    // ========== REACT TEMPLATE ==========
    public static Map<String, String> getReactTemplate(String appName) {
        // main.jsx wraps App in a QueryClientProvider and a BrowserRouter. Home then runs useQuery
        // with fetchData from services/api.js, and App.jsx maps the paths / and /about to Home and
        // About. Unlike the Vue builder, the axios base URL in api.js is fixed text and is not
        // derived from the app name. The result has no environment file, store or CSRF handling,
        // only the two read helpers in api.js.
        Map<String, String> files = new LinkedHashMap<>();
        // The same space-to-hyphen rule applies as in the other builders. Here the lower form is
        // used only by package.json and ui5-deploy.yaml. The upper form, with spaces and hyphens
        // turned into underscores, is built inline for the deployer app name, so "Sales Report"
        // gives ZSALES_REPORT.
        String appNameLower = appName.toLowerCase().replace(" ", "-");

        // package.json
        files.put("package.json", """
            {
                "name": "%APPNAME_LOWER%",
                "version": "1.0.0",
                "private": true,
                "scripts": {
                    "dev": "vite",
                    "build": "vite build",
                    "preview": "vite preview",
                    "build:btp": "vite build --base=./ && cp xs-app.json dist/",
                    "deploy:abap": "npm run build && ui5 deploy --config ui5-deploy.yaml"
                },
                "dependencies": {
                    "react": "^18.2.0",
                    "react-dom": "^18.2.0",
                    "react-router-dom": "^6.20.0",
                    "axios": "^1.6.0",
                    "@tanstack/react-query": "^5.0.0"
                },
                "devDependencies": {
                    "@vitejs/plugin-react": "^4.0.0",
                    "vite": "^5.0.0",
                    "@ui5/cli": "^3.0.0"
                }
            }
            """.replace("%APPNAME_LOWER%", appNameLower));

        // vite.config.js
        files.put("vite.config.js", """
            import { defineConfig } from 'vite'
            import react from '@vitejs/plugin-react'

            export default defineConfig({
                plugins: [react()],
                base: './',
                server: {
                    port: 3000,
                    proxy: {
                        '/sap': {
                            target: 'https://your-sap-server:port',
                            changeOrigin: true,
                            secure: false
                        }
                    }
                }
            })
            """);

        // index.html
        files.put("index.html", """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>%APPNAME%</title>
            </head>
            <body>
                <div id="root"></div>
                <script type="module" src="/src/main.jsx"></script>
            </body>
            </html>
            """.replace("%APPNAME%", appName));

        // src/main.jsx
        files.put("src/main.jsx", """
            import React from 'react'
            import ReactDOM from 'react-dom/client'
            import { BrowserRouter } from 'react-router-dom'
            import { QueryClient, QueryClientProvider } from '@tanstack/react-query'
            import App from './App'
            import './index.css'

            const queryClient = new QueryClient()

            ReactDOM.createRoot(document.getElementById('root')).render(
                <React.StrictMode>
                    <QueryClientProvider client={queryClient}>
                        <BrowserRouter>
                            <App />
                        </BrowserRouter>
                    </QueryClientProvider>
                </React.StrictMode>
            )
            """);

        // src/App.jsx
        files.put("src/App.jsx", """
            import { Routes, Route, Link } from 'react-router-dom'
            import Home from './pages/Home'
            import About from './pages/About'

            function App() {
                return (
                    <div className="app">
                        <nav className="navbar">
                            <h1>%APPNAME%</h1>
                            <div className="nav-links">
                                <Link to="/">Home</Link>
                                <Link to="/about">About</Link>
                            </div>
                        </nav>
                        <main>
                            <Routes>
                                <Route path="/" element={<Home />} />
                                <Route path="/about" element={<About />} />
                            </Routes>
                        </main>
                        <footer>Powered by Sample Studio</footer>
                    </div>
                )
            }

            export default App
            """.replace("%APPNAME%", appName));

        // src/pages/Home.jsx
        files.put("src/pages/Home.jsx", """
            import { useQuery } from '@tanstack/react-query'
            import { fetchData } from '../services/api'

            export default function Home() {
                const { data, isLoading, error } = useQuery({
                    queryKey: ['data'],
                    queryFn: fetchData
                })

                if (isLoading) return <div className="loading">Loading...</div>
                if (error) return <div className="error">{error.message}</div>

                return (
                    <div className="home">
                        <h2>Welcome to %APPNAME%</h2>
                        <div className="stats-grid">
                            {data?.stats?.map((stat, i) => (
                                <div key={i} className="stat-card">
                                    <div className="stat-value">{stat.value}</div>
                                    <div className="stat-label">{stat.label}</div>
                                </div>
                            ))}
                        </div>
                    </div>
                )
            }
            """.replace("%APPNAME%", appName));

        // src/pages/About.jsx
        files.put("src/pages/About.jsx", """
            export default function About() {
                return (
                    <div className="about">
                        <h2>About %APPNAME%</h2>
                        <p>Scaffolded by Sample Studio</p>
                    </div>
                )
            }
            """.replace("%APPNAME%", appName));

        // src/services/api.js
        files.put("src/services/api.js", """
            import axios from 'axios'

            const api = axios.create({
                baseURL: '/sap/opu/odata/sap/ZSERVICE_SRV',
                headers: { 'Accept': 'application/json' }
            })

            export async function fetchData() {
                const response = await api.get('/EntitySet?$format=json')
                return response.data.d?.results || response.data.value || []
            }

            export async function fetchItem(id) {
                const response = await api.get(`/EntitySet('${id}')?$format=json`)
                return response.data.d || response.data
            }
            """);

        // src/index.css
        files.put("src/index.css", """
            * { margin: 0; padding: 0; box-sizing: border-box; }

            body {
                font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif;
                background: #f5f5f5;
            }

            .app {
                min-height: 100vh;
                display: flex;
                flex-direction: column;
            }

            .navbar {
                background: #0a6ed1;
                color: white;
                padding: 1rem 2rem;
                display: flex;
                justify-content: space-between;
                align-items: center;
            }

            .nav-links { display: flex; gap: 1rem; }
            .nav-links a { color: white; text-decoration: none; padding: 0.5rem 1rem; }

            main { flex: 1; padding: 2rem; max-width: 1200px; margin: 0 auto; }
            footer { background: #333; color: white; text-align: center; padding: 1rem; }

            .stats-grid {
                display: grid;
                grid-template-columns: repeat(auto-fit, minmax(200px, 1fr));
                gap: 1rem;
                margin: 2rem 0;
            }

            .stat-card {
                background: white;
                padding: 1.5rem;
                border-radius: 8px;
                text-align: center;
                box-shadow: 0 2px 4px rgba(0,0,0,0.1);
            }

            .stat-value { font-size: 2rem; font-weight: bold; color: #0a6ed1; }
            """);

        // xs-app.json
        files.put("xs-app.json", """
            {
                "welcomeFile": "/index.html",
                "authenticationMethod": "route",
                "routes": [
                    {
                        "source": "^/sap/(.*)$",
                        "target": "/sap/$1",
                        "destination": "SAP_BACKEND",
                        "csrfProtection": true
                    },
                    {
                        "source": "^(.*)$",
                        "target": "$1",
                        "service": "html5-apps-repo-rt"
                    }
                ]
            }
            """);

        // ui5-deploy.yaml
        files.put("ui5-deploy.yaml", """
            specVersion: '3.0'
            metadata:
              name: %APPNAME_LOWER%
            type: application
            deployer:
              type: abap
              app:
                name: Z%APPNAME_UPPER%
                package: $TMP
                transport: DEVK900001
              target:
                destination: SAP_BACKEND
            """.replace("%APPNAME_LOWER%", appNameLower)
               .replace("%APPNAME_UPPER%", appName.toUpperCase().replace(" ", "_").replace("-", "_")));

        // Returns eleven entries. Only index.html, App.jsx, Home.jsx and About.jsx take the
        // display name, package.json and ui5-deploy.yaml take the derived forms, and the other
        // five files are emitted as written.
        return files;
    }

    // ========== FIORI ELEMENTS TEMPLATE ==========
    public static Map<String, String> getFioriElementsTemplate(String appName, String namespace, String serviceName) {
        // The generated Component.js extends the Fiori Elements AppComponent and declares no views
        // or controllers of its own. The whole UI comes from the manifest: a list route with an
        // empty pattern and a detail route with an item key, pointing at the ListReport and
        // ObjectPage template components over the entity set Items. The serviceName argument
        // appears only in the OData V4 data-source URI, so "ZUI_ITEMS" gives
        // /sap/opu/odata4/sap/ZUI_ITEMS/. Unlike the freestyle builder, that URI is not derived
        // from the app name.
        Map<String, String> files = new LinkedHashMap<>();
        // The namespace goes into the manifest id, the Component name and the index.html resource
        // root and component name. The lower app-name form goes into package.json, ui5.yaml and
        // ui5-deploy.yaml. The upper form is rebuilt inline for the deployer app name.
        String appNameLower = appName.toLowerCase().replace(" ", "-");

        // manifest.json
        files.put("webapp/manifest.json", """
            {
                "_version": "1.21.0",
                "sap.app": {
                    "id": "%NAMESPACE%",
                    "type": "application",
                    "title": "%APPNAME%",
                    "description": "%APPNAME% - Fiori Elements Application",
                    "applicationVersion": { "version": "1.0.0" },
                    "dataSources": {
                        "mainService": {
                            "uri": "/sap/opu/odata4/sap/%SERVICE%/",
                            "type": "OData",
                            "settings": { "odataVersion": "4.0" }
                        }
                    }
                },
                "sap.ui5": {
                    "dependencies": {
                        "minUI5Version": "1.120.0",
                        "libs": {
                            "sap.m": {},
                            "sap.ui.core": {},
                            "sap.fe.templates": {}
                        }
                    },
                    "models": {
                        "": {
                            "dataSource": "mainService",
                            "settings": {
                                "synchronizationMode": "None",
                                "operationMode": "Server"
                            }
                        }
                    },
                    "routing": {
                        "routes": [
                            {
                                "pattern": ":?query:",
                                "name": "list",
                                "target": "list"
                            },
                            {
                                "pattern": "item({key}):?query:",
                                "name": "detail",
                                "target": "detail"
                            }
                        ],
                        "targets": {
                            "list": {
                                "type": "Component",
                                "id": "list",
                                "name": "sap.fe.templates.ListReport",
                                "options": {
                                    "settings": {
                                        "entitySet": "Items",
                                        "variantManagement": "Page",
                                        "navigation": {
                                            "Items": {
                                                "detail": { "route": "detail" }
                                            }
                                        }
                                    }
                                }
                            },
                            "detail": {
                                "type": "Component",
                                "id": "detail",
                                "name": "sap.fe.templates.ObjectPage",
                                "options": {
                                    "settings": {
                                        "entitySet": "Items"
                                    }
                                }
                            }
                        }
                    }
                }
            }
            """.replace("%APPNAME%", appName).replace("%NAMESPACE%", namespace).replace("%SERVICE%", serviceName));

        // Component.js
        files.put("webapp/Component.js", """
            sap.ui.define([
                "sap/fe/core/AppComponent"
            ], function(AppComponent) {
                "use strict";

                return AppComponent.extend("%NAMESPACE%.Component", {
                    metadata: {
                        manifest: "json"
                    }
                });
            });
            """.replace("%NAMESPACE%", namespace));

        // index.html
        files.put("webapp/index.html", """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>%APPNAME%</title>
                <script id="sap-ui-bootstrap"
                    src="https://sapui5.hana.ondemand.com/resources/sap-ui-core.js"
                    data-sap-ui-theme="sap_horizon"
                    data-sap-ui-resourceroots='{ "%NAMESPACE%": "./" }'
                    data-sap-ui-async="true"
                    data-sap-ui-onInit="module:sap/ui/core/ComponentSupport"
                    data-sap-ui-compatVersion="edge">
                </script>
            </head>
            <body class="sapUiBody">
                <div data-sap-ui-component data-name="%NAMESPACE%" data-id="container"></div>
            </body>
            </html>
            """.replace("%APPNAME%", appName).replace("%NAMESPACE%", namespace));

        // package.json
        files.put("package.json", """
            {
                "name": "%APPNAME_LOWER%",
                "version": "1.0.0",
                "scripts": {
                    "start": "fiori run --open index.html",
                    "build": "ui5 build --clean-dest",
                    "deploy": "fiori deploy --config ui5-deploy.yaml"
                },
                "devDependencies": {
                    "@ui5/cli": "^3.0.0",
                    "@sap/ux-ui5-tooling": "^1.14.0"
                }
            }
            """.replace("%APPNAME_LOWER%", appNameLower));

        // ui5.yaml
        files.put("ui5.yaml", """
            specVersion: "3.0"
            metadata:
              name: %APPNAME_LOWER%
            type: application
            framework:
              name: SAPUI5
              version: "1.120.0"
              libraries:
                - name: sap.m
                - name: sap.fe.templates
            server:
              customMiddleware:
                - name: fiori-tools-proxy
                  afterMiddleware: compression
                  configuration:
                    backend:
                      - path: /sap
                        url: https://your-sap-server
                        destination: SAP_BACKEND
            """.replace("%APPNAME_LOWER%", appNameLower));

        // ui5-deploy.yaml
        files.put("ui5-deploy.yaml", """
            specVersion: '3.0'
            metadata:
              name: %APPNAME_LOWER%
            type: application
            deployer:
              type: abap
              app:
                name: Z%APPNAME_UPPER%
                package: $TMP
                transport: DEVK900001
              target:
                destination: SAP_BACKEND
            """.replace("%APPNAME_LOWER%", appNameLower)
               .replace("%APPNAME_UPPER%", appName.toUpperCase().replace(" ", "_").replace("-", "_")));

        // Returns six entries. No i18n, view or controller files are produced, because both
        // routing targets name template components rather than XML views.
        return files;
    }

    // ========== ABAP TEMPLATES ==========
    public static String getAbapReportTemplate(String reportName, String description) {
        // The report name is upper-cased, so "z_sales_report" appears as Z_SALES_REPORT in both
        // the header and the REPORT statement. The description is inserted as given. The date
        // comes from LocalDate.now() in ISO form such as 2024-03-01, using the system clock and
        // default time zone, so the same inputs give different text on different days. In the
        // generated program, START-OF-SELECTION performs process_data before display_output. That
        // order matters: display_output only loops over what process_data appended to gt_data, and
        // reversing the two PERFORMs would print nothing.
        return """
            *&---------------------------------------------------------------------*
            *& Report %REPORT%
            *&---------------------------------------------------------------------*
            *& Description: %DESC%
            *& Author: Generated by Sample Studio
            *& Date: %DATE%
            *&---------------------------------------------------------------------*
            REPORT %REPORT%.

            *----------------------------------------------------------------------*
            * Types
            *----------------------------------------------------------------------*
            TYPES: BEGIN OF ty_data,
                     field1 TYPE string,
                     field2 TYPE i,
                   END OF ty_data.

            *----------------------------------------------------------------------*
            * Data Declarations
            *----------------------------------------------------------------------*
            DATA: gt_data TYPE STANDARD TABLE OF ty_data,
                  gs_data TYPE ty_data.

            *----------------------------------------------------------------------*
            * Selection Screen
            *----------------------------------------------------------------------*
            SELECTION-SCREEN BEGIN OF BLOCK b1 WITH FRAME TITLE TEXT-001.
              PARAMETERS: p_param TYPE string.
            SELECTION-SCREEN END OF BLOCK b1.

            *----------------------------------------------------------------------*
            * Initialization
            *----------------------------------------------------------------------*
            INITIALIZATION.
              TEXT-001 = 'Selection Parameters'.

            *----------------------------------------------------------------------*
            * Start of Selection
            *----------------------------------------------------------------------*
            START-OF-SELECTION.
              PERFORM process_data.
              PERFORM display_output.

            *----------------------------------------------------------------------*
            * Forms
            *----------------------------------------------------------------------*
            FORM process_data.
              " Add your processing logic here
              gs_data-field1 = 'Hello from Sample Studio'.
              gs_data-field2 = 1.
              APPEND gs_data TO gt_data.
            ENDFORM.

            FORM display_output.
              LOOP AT gt_data INTO gs_data.
                WRITE: / gs_data-field1, gs_data-field2.
              ENDLOOP.
            ENDFORM.
            """
            .replace("%REPORT%", reportName.toUpperCase())
            .replace("%DESC%", description)
            .replace("%DATE%", LocalDate.now().toString());
    }

    /**
     * Produces an ABAP class in which execute calls the private _process_data and turns its
     * boolean into the result structure. abap_true gives the message 'Success', and any other
     * value gives 'Failed'. The constructor only sets mv_initialized.
     */
    public static String getAbapClassTemplate(String className, String description) {
        // Only the %CLASS% token is replaced. It appears twice, in the DEFINITION and the
        // IMPLEMENTATION headers, and String.replace changes every occurrence, so both always
        // match. For example, "zcl_order_helper" becomes ZCL_ORDER_HELPER in both places.
        return """
            CLASS %CLASS% DEFINITION
              PUBLIC
              FINAL
              CREATE PUBLIC.

              PUBLIC SECTION.
                TYPES: BEGIN OF ty_result,
                         success TYPE abap_bool,
                         message TYPE string,
                       END OF ty_result.

                METHODS constructor.

                METHODS execute
                  RETURNING VALUE(rs_result) TYPE ty_result.

              PROTECTED SECTION.

              PRIVATE SECTION.
                DATA: mv_initialized TYPE abap_bool.

                METHODS _process_data
                  RETURNING VALUE(rv_success) TYPE abap_bool.

            ENDCLASS.

            CLASS %CLASS% IMPLEMENTATION.

              METHOD constructor.
                mv_initialized = abap_true.
              ENDMETHOD.

              METHOD execute.
                rs_result-success = _process_data( ).
                rs_result-message = COND #( WHEN rs_result-success = abap_true
                                             THEN 'Success' ELSE 'Failed' ).
              ENDMETHOD.

              METHOD _process_data.
                rv_success = abap_true.
              ENDMETHOD.

            ENDCLASS.
            """
            .replace("%CLASS%", className.toUpperCase());
    }

    /**
     * Produces a function module whose comment header lists the parameters IV_INPUT, EV_OUTPUT and
     * EV_SUCCESS and the classic exception PROCESSING_ERROR. The body uses those same names, so
     * renaming a parameter means editing both the header and the body text.
     */
    public static String getAbapFunctionModuleTemplate(String fmName, String description) {
        // In the generated body, success sets ev_output to "Processed: " followed by the input and
        // sets ev_success to abap_true. Any class-based exception is caught as cx_root: its text
        // goes to ev_output, ev_success is set to abap_false, and processing_error is raised. Only
        // %FM% is substituted, upper-cased, so "z_do_work" becomes Z_DO_WORK.
        return """
            FUNCTION %FM%.
            *"----------------------------------------------------------------------
            *"*"Local Interface:
            *"  IMPORTING
            *"     VALUE(IV_INPUT) TYPE STRING
            *"  EXPORTING
            *"     VALUE(EV_OUTPUT) TYPE STRING
            *"     VALUE(EV_SUCCESS) TYPE ABAP_BOOL
            *"  EXCEPTIONS
            *"     PROCESSING_ERROR
            *"----------------------------------------------------------------------

              TRY.
                  ev_output = |Processed: { iv_input }|.
                  ev_success = abap_true.

                CATCH cx_root INTO DATA(lx_error).
                  ev_output = lx_error->get_text( ).
                  ev_success = abap_false.
                  RAISE processing_error.
              ENDTRY.

            ENDFUNCTION.
            """
            .replace("%FM%", fmName.toUpperCase());
    }

    // ========== ABAP RAP TEMPLATE (Complete) ==========
    public static String getAbapRapTemplate(String entityName, String description) {
        // The string holds five sections: table, interface view, projection view, behavior
        // definition and behavior pool class. They must be created in the order the header states,
        // because each refers to earlier ones. The interface view selects from the table, the
        // projection sits on the interface view, and the behavior definition names the interface
        // view and its persistent table. Tokens resolve as in this example: "Travel" gives
        // ZI_TRAVEL, ZC_TRAVEL, table ztravel and class zbp_travel. %ENTITY% is replaced first,
        // which cannot clash with %ENTITY_LOWER% because an underscore, not a percent sign,
        // follows ENTITY. The mapping block pairs view fields with table columns, so a field added
        // to one section must be added to the others.
        return """
            *----------------------------------------------------------------------*
            * RAP Business Object: %ENTITY%
            * Run in sequence: 1) Table, 2) Interface View, 3) Projection, 4) Behavior
            *----------------------------------------------------------------------*

            " ===== 1. Database Table (SE11 or ADT) =====
            @EndUserText.label: '%DESC%'
            define table z%ENTITY_LOWER% {
              key client : abap.clnt not null;
              key uuid   : sysuuid_x16 not null;
              id         : abap.numc(10);
              description: abap.char(100);
              @AbapCatalog.anonymized: true
              created_by : abap.uname;
              created_at : timestampl;
              changed_by : abap.uname;
              changed_at : timestampl;
            }

            " ===== 2. Interface CDS View (ZI_%ENTITY%) =====
            @AccessControl.authorizationCheck: #NOT_REQUIRED
            @EndUserText.label: '%DESC%'
            define root view entity ZI_%ENTITY%
              as select from z%ENTITY_LOWER%
            {
              key uuid        as UUID,
                  id          as ID,
                  description as Description,
                  @Semantics.user.createdBy: true
                  created_by  as CreatedBy,
                  @Semantics.systemDateTime.createdAt: true
                  created_at  as CreatedAt,
                  @Semantics.user.lastChangedBy: true
                  changed_by  as ChangedBy,
                  @Semantics.systemDateTime.lastChangedAt: true
                  changed_at  as ChangedAt
            }

            " ===== 3. Projection CDS View (ZC_%ENTITY%) =====
            @AccessControl.authorizationCheck: #NOT_REQUIRED
            @EndUserText.label: '%DESC% Projection'
            @Metadata.allowExtensions: true
            define root view entity ZC_%ENTITY%
              provider contract transactional_query
              as projection on ZI_%ENTITY%
            {
              key UUID,
                  ID,
                  Description,
                  CreatedBy,
                  CreatedAt,
                  ChangedBy,
                  ChangedAt
            }

            " ===== 4. Behavior Definition (ZI_%ENTITY%) =====
            managed implementation in class zbp_%ENTITY_LOWER% unique;
            strict ( 2 );

            define behavior for ZI_%ENTITY% alias %ENTITY%
            persistent table z%ENTITY_LOWER%
            lock master
            authorization master ( instance )
            {
              create;
              update;
              delete;

              field ( readonly ) UUID, CreatedBy, CreatedAt, ChangedBy, ChangedAt;
              field ( numbering : managed ) UUID;

              mapping for z%ENTITY_LOWER%
              {
                UUID = uuid;
                ID = id;
                Description = description;
                CreatedBy = created_by;
                CreatedAt = created_at;
                ChangedBy = changed_by;
                ChangedAt = changed_at;
              }
            }

            " ===== 5. Behavior Implementation Class (ZBP_%ENTITY_LOWER%) =====
            CLASS zbp_%ENTITY_LOWER% DEFINITION PUBLIC ABSTRACT FINAL FOR BEHAVIOR OF zi_%ENTITY_LOWER%.
            ENDCLASS.

            CLASS zbp_%ENTITY_LOWER% IMPLEMENTATION.
            ENDCLASS.
            """
            .replace("%ENTITY%", entityName.toUpperCase())
            .replace("%ENTITY_LOWER%", entityName.toLowerCase())
            .replace("%DESC%", description);
    }

    // ========== CDS VIEW TEMPLATE ==========
    public static String getCdsViewTemplate(String viewName, String tableName, String description) {
        // SQL view names are limited to 16 characters
        String sqlViewName = "Z" + viewName.replace("ZI_", "").replace("ZC_", "");
        // sqlViewName removes every "ZI_" and "ZC_", not only a leading prefix, then adds "Z". The
        // result is truncated to 16 characters and upper-cased; Math.min keeps substring in range
        // for shorter names. For example, "ZI_CustomerInvoiceLines" becomes
        // "ZCustomerInvoiceLines" (21 characters), then "ZCustomerInvoice", then ZCUSTOMERINVOICE.
        // The removal is case-sensitive, so "zi_orders" keeps its prefix and yields ZZI_ORDERS.
        // The select list always names field1 to field4 whatever table is passed, so only the
        // header tokens and the table name vary between calls.
        return """
            @AbapCatalog.sqlViewName: '%SQLVIEW%'
            @AbapCatalog.compiler.compareFilter: true
            @AccessControl.authorizationCheck: #NOT_REQUIRED
            @EndUserText.label: '%DESC%'

            define view %VIEW%
              as select from %TABLE%
            {
                key field1,
                key field2,
                field3,
                field4,

                // Calculated field
                cast(field3 as abap.dec(15,2)) as CalculatedAmount
            }
            """
            .replace("%VIEW%", viewName.toUpperCase())
            .replace("%SQLVIEW%", sqlViewName.substring(0, Math.min(16, sqlViewName.length())).toUpperCase())
            .replace("%TABLE%", tableName.toUpperCase())
            .replace("%DESC%", description);
    }
}
