/*
 * Builds the text of a complete Vue 3 and Vuetify single-page project that reads and writes one
 * SAP OData entity set, and returns it as an in-memory map from relative file path to file
 * content; nothing is written to disk here. The generator fills four caller values into fixed
 * templates with String.format, deriving lower-cased and pluralised forms of the entity name. The
 * generated files refer to each other through those derived names: import paths, route paths,
 * component tags and store hooks. So each derivation has to produce the same string wherever it is
 * used. The file-list method rebuilds the same path keys from the entity name alone, and neither
 * method keeps any state between calls.
 */
package com.cyvovio.eclipse.ai.templates;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Vue 3 + Vuetify Project Template
 * Generates a complete Vue project structure for SAP OData integration
 */
public class VueSAPTemplate {

    /**
     * Generate complete project structure
     */
    public static Map<String, String> generateVueSAPProject(String appName, String entityName,
                                                             String odataService, String sapHost) {
        // A LinkedHashMap keeps insertion order, so iteration yields the files in the order they
        // are put below, from package.json first to README.md last. Keys are forward-slash paths
        // relative to the project root, and values are the complete file text. Most values come
        // from String.format, whose placeholders are positional: adding a %s means inserting its
        // argument at the same position in the argument list, or the later values shift. A literal
        // percent sign in a formatted template must be written %%. A null argument is rendered as
        // the text null, so a null sapHost yields VITE_SAP_HOST=null and the proxy target 'null'.
        Map<String, String> files = new LinkedHashMap<>();
        // npm requires a lowercase package name without spaces, so appNameLower feeds
        // package.json, both UI5 metadata names, the public/manifest.json id and the nginx root and
        // sites-available paths. Only the space character is replaced, one hyphen per space. "My
        // Sales-App" gives "my-sales-app", "My  App" gives "my--app", and tabs or other characters
        // pass through unchanged. The ABAP app name in ui5-deploy.yaml is derived separately from
        // the raw appName: upper-cased, hyphens and spaces removed and prefixed with Z, so the
        // same "My Sales-App" gives "ZMYSALESAPP". The raw appName goes unchanged into the HTML
        // title, toolbar, About page, README and JSON title. Characters such as quotes or angle
        // brackets are not escaped in any of these files. toLowerCase() here also follows the
        // default locale, and a null appName throws NullPointerException.
        String appNameLower = appName.toLowerCase().replace(" ", "-");
        // entityLower names the service file "<entityLower>.service.js" and the store file
        // "<entityLower>Store.js", and it is the Pinia store id. It is also the tail of the import
        // paths that the store and both views use to reach those files, so all of these must come
        // from this one value or the generated imports will not resolve. The unchanged entityName
        // is used instead for component and view file names, the use<Entity>Store hook, and the
        // OData entity set "<Entity>Set". For "SalesOrder" this gives salesorder.service.js,
        // salesorderStore.js, useSalesOrderStore and SalesOrderSet. Like the call above, this
        // lowering follows the default locale, and a null entityName throws NullPointerException
        // here.
        String entityLower = entityName.toLowerCase();
        // Only a single "s" is appended, and no other plural rule is applied. entityPlural is the
        // URL segment used by the router path, the detail path "/<plural>/:id", the drawer link,
        // the Home card button and the openDetail navigation, so all of these stay in step.
        // Display labels, the router's route names and the list view's file name use entityName +
        // "s" instead, which keeps the original case. The router's lazy import is built from that
        // same expression, so it finds the view file. For "Product" this gives the URL /products,
        // the label and route name Products, and the view file src/views/Products.vue.
        String entityPlural = entityLower + "s";

        // 1. package.json
        files.put("package.json", String.format(
            "{\n" +
            "  \"name\": \"%s\",\n" +
            "  \"version\": \"1.0.0\",\n" +
            "  \"private\": true,\n" +
            "  \"type\": \"module\",\n" +
            "  \"scripts\": {\n" +
            "    \"dev\": \"vite\",\n" +
            "    \"build\": \"vite build\",\n" +
            "    \"preview\": \"vite preview\",\n" +
            "    \"lint\": \"eslint . --ext .vue,.js,.jsx,.cjs,.mjs --fix\",\n" +
            "    \"deploy:abap\": \"ui5 deploy --config ui5-deploy.yaml\"\n" +
            "  },\n" +
            "  \"dependencies\": {\n" +
            "    \"vue\": \"^3.4.0\",\n" +
            "    \"vue-router\": \"^4.2.5\",\n" +
            "    \"pinia\": \"^2.1.7\",\n" +
            "    \"axios\": \"^1.6.5\",\n" +
            "    \"vuetify\": \"^3.5.0\",\n" +
            "    \"@mdi/font\": \"^7.4.0\"\n" +
            "  },\n" +
            "  \"devDependencies\": {\n" +
            "    \"@vitejs/plugin-vue\": \"^5.0.0\",\n" +
            "    \"vite\": \"^5.0.0\",\n" +
            "    \"vite-plugin-vuetify\": \"^2.0.0\",\n" +
            "    \"sass\": \"^1.70.0\",\n" +
            "    \"@sap/ux-ui5-tooling\": \"^1.14.0\"\n" +
            "  }\n" +
            "}\n", appNameLower));

        // 2. vite.config.js
        files.put("vite.config.js", String.format(
            "import { defineConfig, loadEnv } from 'vite'\n" +
            "import vue from '@vitejs/plugin-vue'\n" +
            "import vuetify from 'vite-plugin-vuetify'\n" +
            "import path from 'path'\n" +
            "\n" +
            "export default defineConfig(({ mode }) => {\n" +
            "  const env = loadEnv(mode, process.cwd(), '')\n" +
            "\n" +
            "  return {\n" +
            "    plugins: [\n" +
            "      vue(),\n" +
            "      vuetify({ autoImport: true })\n" +
            "    ],\n" +
            "    resolve: {\n" +
            "      alias: {\n" +
            "        '@': path.resolve(__dirname, './src')\n" +
            "      }\n" +
            "    },\n" +
            "    server: {\n" +
            "      port: 3000,\n" +
            "      proxy: {\n" +
            "        '/sap': {\n" +
            "          target: env.VITE_SAP_HOST || '%s',\n" +
            "          changeOrigin: true,\n" +
            "          configure: (proxy, options) => {\n" +
            "            proxy.on('proxyReq', (proxyReq, req, res) => {\n" +
            "              const username = env.VITE_SAP_USERNAME || env.VITE_SAP_USER\n" +
            "              const password = env.VITE_SAP_PASSWORD\n" +
            "              if (username && password) {\n" +
            "                const auth = Buffer.from(`${username}:${password}`).toString('base64')\n" +
            "                proxyReq.setHeader('Authorization', `Basic ${auth}`)\n" +
            "              }\n" +
            "              console.log(`[Proxy] ${req.method} ${req.url}`)\n" +
            "            })\n" +
            "            proxy.on('error', (err, req, res) => {\n" +
            "              console.error('Proxy error:', err)\n" +
            "            })\n" +
            "          }\n" +
            "        }\n" +
            "      }\n" +
            "    },\n" +
            "    build: {\n" +
            "      outDir: 'dist',\n" +
            "      sourcemap: false,\n" +
            "      rollupOptions: {\n" +
            "        output: {\n" +
            "          manualChunks: {\n" +
            "            'vuetify': ['vuetify'],\n" +
            "            'vendor': ['vue', 'vue-router', 'pinia', 'axios']\n" +
            "          }\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "  }\n" +
            "})\n", sapHost));

        // 3. index.html
        files.put("index.html", String.format(
            "<!DOCTYPE html>\n" +
            "<html lang=\"en\">\n" +
            "<head>\n" +
            "    <meta charset=\"UTF-8\">\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "    <title>%s</title>\n" +
            "    <link rel=\"icon\" type=\"image/svg+xml\" href=\"/favicon.svg\">\n" +
            "</head>\n" +
            "<body>\n" +
            "    <div id=\"app\"></div>\n" +
            "    <script type=\"module\" src=\"/src/main.js\"></script>\n" +
            "</body>\n" +
            "</html>\n", appName));

        // 4. .env.example
        files.put(".env.example", String.format(
            "# SAP Backend Configuration\n" +
            "# Copy this file to .env and fill in your credentials\n" +
            "\n" +
            "# SAP System URL (without /sap path)\n" +
            "VITE_SAP_HOST=%s\n" +
            "\n" +
            "# SAP OData Service Path\n" +
            "VITE_SAP_SERVICE_PATH=%s\n" +
            "\n" +
            "# SAP Credentials\n" +
            "VITE_SAP_USERNAME=YOUR_USERNAME_HERE\n" +
            "VITE_SAP_PASSWORD=YOUR_PASSWORD_HERE\n" +
            "VITE_SAP_USER=YOUR_USERNAME_HERE\n" +
            "\n" +
            "# SAP Client\n" +
            "VITE_SAP_CLIENT=100\n" +
            "\n" +
            "# Note: In development, Vite proxy handles CORS and authentication\n" +
            "# The proxy is configured in vite.config.js\n", sapHost, odataService));

        // 5. src/main.js
        files.put("src/main.js", String.format(
            "import { createApp } from 'vue'\n" +
            "import { createPinia } from 'pinia'\n" +
            "import App from './App.vue'\n" +
            "import router from './router'\n" +
            "\n" +
            "// Vuetify\n" +
            "import 'vuetify/styles'\n" +
            "import { createVuetify } from 'vuetify'\n" +
            "import * as components from 'vuetify/components'\n" +
            "import * as directives from 'vuetify/directives'\n" +
            "import '@mdi/font/css/materialdesignicons.css'\n" +
            "\n" +
            "// Custom styles\n" +
            "import './styles/main.scss'\n" +
            "\n" +
            "const vuetify = createVuetify({\n" +
            "  components,\n" +
            "  directives,\n" +
            "  theme: {\n" +
            "    defaultTheme: 'light',\n" +
            "    themes: {\n" +
            "      light: {\n" +
            "        colors: {\n" +
            "          primary: '#1976D2',\n" +
            "          secondary: '#424242',\n" +
            "          accent: '#82B1FF',\n" +
            "          error: '#FF5252',\n" +
            "          info: '#2196F3',\n" +
            "          success: '#4CAF50',\n" +
            "          warning: '#FFC107',\n" +
            "        },\n" +
            "      },\n" +
            "      dark: {\n" +
            "        colors: {\n" +
            "          primary: '#2196F3',\n" +
            "          secondary: '#757575',\n" +
            "        }\n" +
            "      }\n" +
            "    },\n" +
            "  },\n" +
            "})\n" +
            "\n" +
            "const app = createApp(App)\n" +
            "const pinia = createPinia()\n" +
            "\n" +
            "app.use(pinia)\n" +
            "app.use(router)\n" +
            "app.use(vuetify)\n" +
            "\n" +
            "app.mount('#app')\n", appName));

        // 6. src/App.vue
        files.put("src/App.vue", String.format(
            "<template>\n" +
            "  <v-app>\n" +
            "    <v-app-bar color=\"primary\" prominent>\n" +
            "      <v-app-bar-nav-icon variant=\"text\" @click.stop=\"drawer = !drawer\"></v-app-bar-nav-icon>\n" +
            "      <v-toolbar-title>%s</v-toolbar-title>\n" +
            "      <v-spacer></v-spacer>\n" +
            "      <v-btn icon @click=\"toggleTheme\">\n" +
            "        <v-icon>{{ isDark ? 'mdi-white-balance-sunny' : 'mdi-moon-waning-crescent' }}</v-icon>\n" +
            "      </v-btn>\n" +
            "    </v-app-bar>\n" +
            "\n" +
            "    <v-navigation-drawer v-model=\"drawer\" app>\n" +
            "      <v-list nav>\n" +
            "        <v-list-item prepend-icon=\"mdi-home\" title=\"Home\" to=\"/\" exact></v-list-item>\n" +
            "        <v-list-item prepend-icon=\"mdi-database\" title=\"%s\" to=\"/%s\"></v-list-item>\n" +
            "        <v-list-item prepend-icon=\"mdi-information\" title=\"About\" to=\"/about\"></v-list-item>\n" +
            "      </v-list>\n" +
            "\n" +
            "      <template v-slot:append>\n" +
            "        <div class=\"pa-4\">\n" +
            "          <v-btn block color=\"primary\" variant=\"outlined\" href=\"https://examplesoft.example\" target=\"_blank\">\n" +
            "            <v-icon start>mdi-robot</v-icon>\n" +
            "            Powered by Examplesoft\n" +
            "          </v-btn>\n" +
            "        </div>\n" +
            "      </template>\n" +
            "    </v-navigation-drawer>\n" +
            "\n" +
            "    <v-main>\n" +
            "      <v-container fluid>\n" +
            "        <router-view v-slot=\"{ Component }\">\n" +
            "          <transition name=\"fade\" mode=\"out-in\">\n" +
            "            <component :is=\"Component\" />\n" +
            "          </transition>\n" +
            "        </router-view>\n" +
            "      </v-container>\n" +
            "    </v-main>\n" +
            "\n" +
            "    <v-snackbar v-model=\"snackbar.show\" :color=\"snackbar.color\" :timeout=\"3000\">\n" +
            "      {{ snackbar.message }}\n" +
            "    </v-snackbar>\n" +
            "  </v-app>\n" +
            "</template>\n" +
            "\n" +
            "<script setup>\n" +
            "import { ref, computed } from 'vue'\n" +
            "import { useTheme } from 'vuetify'\n" +
            "\n" +
            "const drawer = ref(true)\n" +
            "const theme = useTheme()\n" +
            "const snackbar = ref({ show: false, message: '', color: 'info' })\n" +
            "\n" +
            "const isDark = computed(() => theme.global.current.value.dark)\n" +
            "\n" +
            "const toggleTheme = () => {\n" +
            "  theme.global.name.value = isDark.value ? 'light' : 'dark'\n" +
            "}\n" +
            "\n" +
            "// Expose snackbar for global notifications\n" +
            "window.$showSnackbar = (message, color = 'info') => {\n" +
            "  snackbar.value = { show: true, message, color }\n" +
            "}\n" +
            "</script>\n" +
            "\n" +
            "<style>\n" +
            ".fade-enter-active,\n" +
            ".fade-leave-active {\n" +
            "  transition: opacity 0.2s ease;\n" +
            "}\n" +
            ".fade-enter-from,\n" +
            ".fade-leave-to {\n" +
            "  opacity: 0;\n" +
            "}\n" +
            "</style>\n", appName, entityName + "s", entityPlural));

        // 7. src/router/index.js
        files.put("src/router/index.js", String.format(
            "import { createRouter, createWebHistory } from 'vue-router'\n" +
            "import Home from '@/views/Home.vue'\n" +
            "\n" +
            "const routes = [\n" +
            "  {\n" +
            "    path: '/',\n" +
            "    name: 'Home',\n" +
            "    component: Home\n" +
            "  },\n" +
            "  {\n" +
            "    path: '/%s',\n" +
            "    name: '%s',\n" +
            "    component: () => import('@/views/%s.vue')\n" +
            "  },\n" +
            "  {\n" +
            "    path: '/%s/:id',\n" +
            "    name: '%sDetail',\n" +
            "    component: () => import('@/views/%sDetail.vue'),\n" +
            "    props: true\n" +
            "  },\n" +
            "  {\n" +
            "    path: '/about',\n" +
            "    name: 'About',\n" +
            "    component: () => import('@/views/About.vue')\n" +
            "  },\n" +
            "  {\n" +
            "    path: '/:pathMatch(.*)*',\n" +
            "    redirect: '/'\n" +
            "  }\n" +
            "]\n" +
            "\n" +
            "const router = createRouter({\n" +
            "  history: createWebHistory(),\n" +
            "  routes\n" +
            "})\n" +
            "\n" +
            "export default router\n", entityPlural, entityName + "s", entityName + "s",
            entityPlural, entityName, entityName));

        // 8. src/services/odataClient.js
        files.put("src/services/odataClient.js", String.format(
            "import axios from 'axios'\n" +
            "\n" +
            "/**\n" +
            " * OData Client for SAP Services\n" +
            " * Handles CSRF tokens, error handling, and request formatting\n" +
            " */\n" +
            "class ODataClient {\n" +
            "  constructor(baseURL) {\n" +
            "    this.baseURL = baseURL || import.meta.env.VITE_SAP_SERVICE_PATH || '%s'\n" +
            "    this.csrfToken = null\n" +
            "\n" +
            "    this.client = axios.create({\n" +
            "      baseURL: this.baseURL,\n" +
            "      headers: {\n" +
            "        'Accept': 'application/json',\n" +
            "        'Content-Type': 'application/json'\n" +
            "      },\n" +
            "      withCredentials: true\n" +
            "    })\n" +
            "\n" +
            "    // Request interceptor\n" +
            "    this.client.interceptors.request.use(\n" +
            "      config => {\n" +
            "        if (['POST', 'PUT', 'PATCH', 'DELETE'].includes(config.method?.toUpperCase())) {\n" +
            "          if (this.csrfToken) {\n" +
            "            config.headers['X-CSRF-Token'] = this.csrfToken\n" +
            "          }\n" +
            "        }\n" +
            "        return config\n" +
            "      },\n" +
            "      error => Promise.reject(error)\n" +
            "    )\n" +
            "\n" +
            "    // Response interceptor\n" +
            "    this.client.interceptors.response.use(\n" +
            "      response => {\n" +
            "        // Store CSRF token from response\n" +
            "        const token = response.headers['x-csrf-token']\n" +
            "        if (token) {\n" +
            "          this.csrfToken = token\n" +
            "        }\n" +
            "        return response\n" +
            "      },\n" +
            "      async error => {\n" +
            "        // Handle CSRF token expiry\n" +
            "        if (error.response?.status === 403 &&\n" +
            "            error.response?.headers['x-csrf-token'] === 'Required') {\n" +
            "          await this.fetchCsrfToken()\n" +
            "          return this.client.request(error.config)\n" +
            "        }\n" +
            "        return Promise.reject(this.formatError(error))\n" +
            "      }\n" +
            "    )\n" +
            "  }\n" +
            "\n" +
            "  async fetchCsrfToken() {\n" +
            "    const response = await this.client.get('/', {\n" +
            "      headers: { 'X-CSRF-Token': 'Fetch' }\n" +
            "    })\n" +
            "    this.csrfToken = response.headers['x-csrf-token']\n" +
            "    return this.csrfToken\n" +
            "  }\n" +
            "\n" +
            "  formatError(error) {\n" +
            "    const response = error.response\n" +
            "    if (response?.data?.error) {\n" +
            "      return {\n" +
            "        message: response.data.error.message?.value || response.data.error.message,\n" +
            "        code: response.data.error.code,\n" +
            "        status: response.status\n" +
            "      }\n" +
            "    }\n" +
            "    return {\n" +
            "      message: error.message || 'Unknown error',\n" +
            "      status: response?.status || 0\n" +
            "    }\n" +
            "  }\n" +
            "\n" +
            "  // GET entity set\n" +
            "  async getEntitySet(entitySet, params = {}) {\n" +
            "    const queryParams = this.buildQueryParams(params)\n" +
            "    const response = await this.client.get(`/${entitySet}${queryParams}`)\n" +
            "    return response.data.d?.results || response.data.value || []\n" +
            "  }\n" +
            "\n" +
            "  // GET single entity\n" +
            "  async getEntity(entitySet, key) {\n" +
            "    const response = await this.client.get(`/${entitySet}('${key}')`)\n" +
            "    return response.data.d || response.data\n" +
            "  }\n" +
            "\n" +
            "  // CREATE entity\n" +
            "  async createEntity(entitySet, data) {\n" +
            "    if (!this.csrfToken) {\n" +
            "      await this.fetchCsrfToken()\n" +
            "    }\n" +
            "    const response = await this.client.post(`/${entitySet}`, data)\n" +
            "    return response.data.d || response.data\n" +
            "  }\n" +
            "\n" +
            "  // UPDATE entity\n" +
            "  async updateEntity(entitySet, key, data) {\n" +
            "    if (!this.csrfToken) {\n" +
            "      await this.fetchCsrfToken()\n" +
            "    }\n" +
            "    const response = await this.client.patch(`/${entitySet}('${key}')`, data)\n" +
            "    return response.data.d || response.data\n" +
            "  }\n" +
            "\n" +
            "  // DELETE entity\n" +
            "  async deleteEntity(entitySet, key) {\n" +
            "    if (!this.csrfToken) {\n" +
            "      await this.fetchCsrfToken()\n" +
            "    }\n" +
            "    await this.client.delete(`/${entitySet}('${key}')`)\n" +
            "    return true\n" +
            "  }\n" +
            "\n" +
            "  buildQueryParams(params) {\n" +
            "    const parts = []\n" +
            "\n" +
            "    if (params.$filter) parts.push(`$filter=${encodeURIComponent(params.$filter)}`)\n" +
            "    if (params.$orderby) parts.push(`$orderby=${encodeURIComponent(params.$orderby)}`)\n" +
            "    if (params.$top) parts.push(`$top=${params.$top}`)\n" +
            "    if (params.$skip) parts.push(`$skip=${params.$skip}`)\n" +
            "    if (params.$expand) parts.push(`$expand=${params.$expand}`)\n" +
            "    if (params.$select) parts.push(`$select=${params.$select}`)\n" +
            "    if (params.$count) parts.push('$count=true')\n" +
            "\n" +
            "    return parts.length ? '?' + parts.join('&') : ''\n" +
            "  }\n" +
            "}\n" +
            "\n" +
            "export default new ODataClient()\n", odataService));

        // 9. src/services/entity.service.js
        files.put("src/services/" + entityLower + ".service.js", String.format(
            "import odataClient from './odataClient'\n" +
            "\n" +
            "/**\n" +
            " * %s Service\n" +
            " * CRUD operations for %s entity\n" +
            " */\n" +
            "const ENTITY_SET = '%sSet'\n" +
            "\n" +
            "export default {\n" +
            "  /**\n" +
            "   * Get all %s\n" +
            "   * @param {Object} params - OData query parameters\n" +
            "   */\n" +
            "  async getAll(params = {}) {\n" +
            "    return odataClient.getEntitySet(ENTITY_SET, params)\n" +
            "  },\n" +
            "\n" +
            "  /**\n" +
            "   * Get single %s by key\n" +
            "   * @param {string} id - %s ID\n" +
            "   */\n" +
            "  async getById(id) {\n" +
            "    return odataClient.getEntity(ENTITY_SET, id)\n" +
            "  },\n" +
            "\n" +
            "  /**\n" +
            "   * Create new %s\n" +
            "   * @param {Object} data - %s data\n" +
            "   */\n" +
            "  async create(data) {\n" +
            "    return odataClient.createEntity(ENTITY_SET, data)\n" +
            "  },\n" +
            "\n" +
            "  /**\n" +
            "   * Update existing %s\n" +
            "   * @param {string} id - %s ID\n" +
            "   * @param {Object} data - Updated data\n" +
            "   */\n" +
            "  async update(id, data) {\n" +
            "    return odataClient.updateEntity(ENTITY_SET, id, data)\n" +
            "  },\n" +
            "\n" +
            "  /**\n" +
            "   * Delete %s\n" +
            "   * @param {string} id - %s ID\n" +
            "   */\n" +
            "  async delete(id) {\n" +
            "    return odataClient.deleteEntity(ENTITY_SET, id)\n" +
            "  },\n" +
            "\n" +
            "  /**\n" +
            "   * Search %s\n" +
            "   * @param {string} query - Search query\n" +
            "   */\n" +
            "  async search(query) {\n" +
            "    // Escape single quotes for the OData string literal\n" +
            "    const escaped = String(query).replace(/'/g, \"''\")\n" +
            "    return this.getAll({\n" +
            "      $filter: `substringof('${escaped}', Name) or substringof('${escaped}', Description)`\n" +
            "    })\n" +
            "  }\n" +
            "}\n", entityName, entityName, entityName, entityPlural,
            entityName, entityName, entityName,
            entityName, entityName, entityName,
            entityName, entityName, entityPlural));

        // 10. src/stores/entityStore.js (Pinia)
        files.put("src/stores/" + entityLower + "Store.js", String.format(
            "import { defineStore } from 'pinia'\n" +
            "import %sService from '@/services/%s.service'\n" +
            "\n" +
            "export const use%sStore = defineStore('%s', {\n" +
            "  state: () => ({\n" +
            "    items: [],\n" +
            "    currentItem: null,\n" +
            "    loading: false,\n" +
            "    error: null,\n" +
            "    totalCount: 0,\n" +
            "\n" +
            "    // Pagination\n" +
            "    page: 1,\n" +
            "    itemsPerPage: 10,\n" +
            "\n" +
            "    // Filters\n" +
            "    searchQuery: '',\n" +
            "    sortBy: 'Name',\n" +
            "    sortDesc: false\n" +
            "  }),\n" +
            "\n" +
            "  getters: {\n" +
            "    hasItems: (state) => state.items.length > 0,\n" +
            "    isLoading: (state) => state.loading,\n" +
            "    hasError: (state) => !!state.error,\n" +
            "\n" +
            "    filteredItems: (state) => {\n" +
            "      if (!state.searchQuery) return state.items\n" +
            "      const query = state.searchQuery.toLowerCase()\n" +
            "      return state.items.filter(item =>\n" +
            "        item.Name?.toLowerCase().includes(query) ||\n" +
            "        item.Description?.toLowerCase().includes(query)\n" +
            "      )\n" +
            "    },\n" +
            "\n" +
            "    paginatedItems: (state) => {\n" +
            "      const start = (state.page - 1) * state.itemsPerPage\n" +
            "      const end = start + state.itemsPerPage\n" +
            "      return state.filteredItems.slice(start, end)\n" +
            "    }\n" +
            "  },\n" +
            "\n" +
            "  actions: {\n" +
            "    async fetchAll() {\n" +
            "      this.loading = true\n" +
            "      this.error = null\n" +
            "      try {\n" +
            "        const params = {\n" +
            "          $orderby: `${this.sortBy} ${this.sortDesc ? 'desc' : 'asc'}`,\n" +
            "          $count: true\n" +
            "        }\n" +
            "        this.items = await %sService.getAll(params)\n" +
            "        this.totalCount = this.items.length\n" +
            "      } catch (error) {\n" +
            "        this.error = error.message || 'Failed to load data'\n" +
            "        window.$showSnackbar?.(this.error, 'error')\n" +
            "      } finally {\n" +
            "        this.loading = false\n" +
            "      }\n" +
            "    },\n" +
            "\n" +
            "    async fetchById(id) {\n" +
            "      this.loading = true\n" +
            "      this.error = null\n" +
            "      try {\n" +
            "        this.currentItem = await %sService.getById(id)\n" +
            "        return this.currentItem\n" +
            "      } catch (error) {\n" +
            "        this.error = error.message || 'Failed to load item'\n" +
            "        window.$showSnackbar?.(this.error, 'error')\n" +
            "        throw error\n" +
            "      } finally {\n" +
            "        this.loading = false\n" +
            "      }\n" +
            "    },\n" +
            "\n" +
            "    async create(data) {\n" +
            "      this.loading = true\n" +
            "      this.error = null\n" +
            "      try {\n" +
            "        const newItem = await %sService.create(data)\n" +
            "        this.items.unshift(newItem)\n" +
            "        window.$showSnackbar?.('%s created successfully', 'success')\n" +
            "        return newItem\n" +
            "      } catch (error) {\n" +
            "        this.error = error.message || 'Failed to create'\n" +
            "        window.$showSnackbar?.(this.error, 'error')\n" +
            "        throw error\n" +
            "      } finally {\n" +
            "        this.loading = false\n" +
            "      }\n" +
            "    },\n" +
            "\n" +
            "    async update(id, data) {\n" +
            "      this.loading = true\n" +
            "      this.error = null\n" +
            "      try {\n" +
            "        const updated = await %sService.update(id, data)\n" +
            "        // An OData V2 update answers 204 with no body, so the sent data is merged as well\n" +
            "        const index = this.items.findIndex(item => item.Id === id)\n" +
            "        if (index !== -1) {\n" +
            "          this.items[index] = { ...this.items[index], ...data, ...updated }\n" +
            "        }\n" +
            "        if (this.currentItem?.Id === id) {\n" +
            "          this.currentItem = { ...this.currentItem, ...data, ...updated }\n" +
            "        }\n" +
            "        window.$showSnackbar?.('%s updated successfully', 'success')\n" +
            "        return updated\n" +
            "      } catch (error) {\n" +
            "        this.error = error.message || 'Failed to update'\n" +
            "        window.$showSnackbar?.(this.error, 'error')\n" +
            "        throw error\n" +
            "      } finally {\n" +
            "        this.loading = false\n" +
            "      }\n" +
            "    },\n" +
            "\n" +
            "    async delete(id) {\n" +
            "      this.loading = true\n" +
            "      this.error = null\n" +
            "      try {\n" +
            "        await %sService.delete(id)\n" +
            "        this.items = this.items.filter(item => item.Id !== id)\n" +
            "        window.$showSnackbar?.('%s deleted successfully', 'success')\n" +
            "      } catch (error) {\n" +
            "        this.error = error.message || 'Failed to delete'\n" +
            "        window.$showSnackbar?.(this.error, 'error')\n" +
            "        throw error\n" +
            "      } finally {\n" +
            "        this.loading = false\n" +
            "      }\n" +
            "    },\n" +
            "\n" +
            "    setSearch(query) {\n" +
            "      this.searchQuery = query\n" +
            "      this.page = 1\n" +
            "    },\n" +
            "\n" +
            "    setSort(field, desc = false) {\n" +
            "      this.sortBy = field\n" +
            "      this.sortDesc = desc\n" +
            "      this.fetchAll()\n" +
            "    },\n" +
            "\n" +
            "    setPage(page) {\n" +
            "      this.page = page\n" +
            "    },\n" +
            "\n" +
            "    clearError() {\n" +
            "      this.error = null\n" +
            "    }\n" +
            "  }\n" +
            "})\n", entityName, entityLower, entityName, entityLower,
            entityName, entityName, entityName, entityName,
            entityName, entityName, entityName, entityName));

        // 11. src/views/Home.vue
        files.put("src/views/Home.vue", String.format(
            "<template>\n" +
            "  <div class=\"home\">\n" +
            "    <v-row justify=\"center\" class=\"mt-8\">\n" +
            "      <v-col cols=\"12\" md=\"8\" lg=\"6\">\n" +
            "        <v-card class=\"pa-6\">\n" +
            "          <v-card-title class=\"text-h4 text-center\">\n" +
            "            Welcome to %s\n" +
            "          </v-card-title>\n" +
            "          <v-card-subtitle class=\"text-center\">\n" +
            "            SAP OData Integration with Vue 3 + Vuetify\n" +
            "          </v-card-subtitle>\n" +
            "\n" +
            "          <v-card-text class=\"text-center mt-4\">\n" +
            "            <v-row>\n" +
            "              <v-col cols=\"12\" md=\"6\">\n" +
            "                <v-card variant=\"tonal\" color=\"primary\" class=\"pa-4\">\n" +
            "                  <v-icon size=\"48\">mdi-database</v-icon>\n" +
            "                  <h3 class=\"mt-2\">%s</h3>\n" +
            "                  <p class=\"text-body-2\">Manage %s data</p>\n" +
            "                  <v-btn color=\"primary\" to=\"/%s\" class=\"mt-2\">\n" +
            "                    Open\n" +
            "                  </v-btn>\n" +
            "                </v-card>\n" +
            "              </v-col>\n" +
            "              <v-col cols=\"12\" md=\"6\">\n" +
            "                <v-card variant=\"tonal\" color=\"secondary\" class=\"pa-4\">\n" +
            "                  <v-icon size=\"48\">mdi-chart-bar</v-icon>\n" +
            "                  <h3 class=\"mt-2\">Reports</h3>\n" +
            "                  <p class=\"text-body-2\">Analytics & Insights</p>\n" +
            "                  <v-btn color=\"secondary\" disabled class=\"mt-2\">\n" +
            "                    Coming Soon\n" +
            "                  </v-btn>\n" +
            "                </v-card>\n" +
            "              </v-col>\n" +
            "            </v-row>\n" +
            "          </v-card-text>\n" +
            "        </v-card>\n" +
            "      </v-col>\n" +
            "    </v-row>\n" +
            "  </div>\n" +
            "</template>\n", appName, entityName + "s", entityPlural, entityPlural));

        // 12. src/views/Entitys.vue
        files.put("src/views/" + entityName + "s.vue", String.format(
            "<template>\n" +
            "  <div>\n" +
            "    <v-card>\n" +
            "      <v-card-title class=\"d-flex align-center\">\n" +
            "        <v-icon start>mdi-database</v-icon>\n" +
            "        %s Management\n" +
            "        <v-spacer></v-spacer>\n" +
            "        <v-btn color=\"primary\" @click=\"openCreateDialog\">\n" +
            "          <v-icon start>mdi-plus</v-icon>\n" +
            "          Add New\n" +
            "        </v-btn>\n" +
            "      </v-card-title>\n" +
            "\n" +
            "      <v-card-text>\n" +
            "        <!-- Search & Filters -->\n" +
            "        <v-row class=\"mb-4\">\n" +
            "          <v-col cols=\"12\" md=\"6\">\n" +
            "            <v-text-field\n" +
            "              v-model=\"searchQuery\"\n" +
            "              prepend-inner-icon=\"mdi-magnify\"\n" +
            "              label=\"Search...\"\n" +
            "              density=\"compact\"\n" +
            "              variant=\"outlined\"\n" +
            "              hide-details\n" +
            "              clearable\n" +
            "              @update:model-value=\"onSearch\"\n" +
            "            />\n" +
            "          </v-col>\n" +
            "          <v-col cols=\"12\" md=\"6\" class=\"d-flex justify-end\">\n" +
            "            <v-btn icon variant=\"text\" @click=\"store.fetchAll()\">\n" +
            "              <v-icon>mdi-refresh</v-icon>\n" +
            "            </v-btn>\n" +
            "          </v-col>\n" +
            "        </v-row>\n" +
            "\n" +
            "        <!-- Data Table -->\n" +
            "        <v-data-table\n" +
            "          :headers=\"headers\"\n" +
            "          :items=\"store.items\"\n" +
            "          :loading=\"store.loading\"\n" +
            "          :search=\"searchQuery\"\n" +
            "          hover\n" +
            "          @click:row=\"(event, { item }) => openDetail(item)\"\n" +
            "        >\n" +
            "          <template v-slot:item.actions=\"{ item }\">\n" +
            "            <v-btn icon size=\"small\" variant=\"text\" @click.stop=\"openEditDialog(item)\">\n" +
            "              <v-icon>mdi-pencil</v-icon>\n" +
            "            </v-btn>\n" +
            "            <v-btn icon size=\"small\" variant=\"text\" color=\"error\" @click.stop=\"confirmDelete(item)\">\n" +
            "              <v-icon>mdi-delete</v-icon>\n" +
            "            </v-btn>\n" +
            "          </template>\n" +
            "\n" +
            "          <template v-slot:no-data>\n" +
            "            <v-alert type=\"info\" variant=\"tonal\" class=\"ma-4\">\n" +
            "              No data available. Click \"Add New\" to create a record.\n" +
            "            </v-alert>\n" +
            "          </template>\n" +
            "        </v-data-table>\n" +
            "      </v-card-text>\n" +
            "    </v-card>\n" +
            "\n" +
            "    <!-- Create/Edit Dialog -->\n" +
            "    <%sDialog\n" +
            "      v-model=\"dialog.show\"\n" +
            "      :item=\"dialog.item\"\n" +
            "      :is-edit=\"dialog.isEdit\"\n" +
            "      @save=\"onSave\"\n" +
            "    />\n" +
            "\n" +
            "    <!-- Delete Confirmation -->\n" +
            "    <v-dialog v-model=\"deleteDialog.show\" max-width=\"400\">\n" +
            "      <v-card>\n" +
            "        <v-card-title>Confirm Delete</v-card-title>\n" +
            "        <v-card-text>\n" +
            "          Are you sure you want to delete this %s?\n" +
            "        </v-card-text>\n" +
            "        <v-card-actions>\n" +
            "          <v-spacer></v-spacer>\n" +
            "          <v-btn @click=\"deleteDialog.show = false\">Cancel</v-btn>\n" +
            "          <v-btn color=\"error\" @click=\"onDelete\">Delete</v-btn>\n" +
            "        </v-card-actions>\n" +
            "      </v-card>\n" +
            "    </v-dialog>\n" +
            "  </div>\n" +
            "</template>\n" +
            "\n" +
            "<script setup>\n" +
            "import { ref, onMounted } from 'vue'\n" +
            "import { useRouter } from 'vue-router'\n" +
            "import { use%sStore } from '@/stores/%sStore'\n" +
            "import %sDialog from '@/components/%sDialog.vue'\n" +
            "\n" +
            "const router = useRouter()\n" +
            "const store = use%sStore()\n" +
            "\n" +
            "const searchQuery = ref('')\n" +
            "const dialog = ref({ show: false, item: null, isEdit: false })\n" +
            "const deleteDialog = ref({ show: false, item: null })\n" +
            "\n" +
            "const headers = [\n" +
            "  { title: 'ID', key: 'Id', sortable: true },\n" +
            "  { title: 'Name', key: 'Name', sortable: true },\n" +
            "  { title: 'Description', key: 'Description', sortable: true },\n" +
            "  { title: 'Actions', key: 'actions', sortable: false, align: 'end' }\n" +
            "]\n" +
            "\n" +
            "onMounted(() => {\n" +
            "  store.fetchAll()\n" +
            "})\n" +
            "\n" +
            "const onSearch = (value) => {\n" +
            "  store.setSearch(value || '')\n" +
            "}\n" +
            "\n" +
            "const openDetail = (item) => {\n" +
            "  router.push(`/%s/${item.Id}`)\n" +
            "}\n" +
            "\n" +
            "const openCreateDialog = () => {\n" +
            "  dialog.value = { show: true, item: null, isEdit: false }\n" +
            "}\n" +
            "\n" +
            "const openEditDialog = (item) => {\n" +
            "  dialog.value = { show: true, item: { ...item }, isEdit: true }\n" +
            "}\n" +
            "\n" +
            "const confirmDelete = (item) => {\n" +
            "  deleteDialog.value = { show: true, item }\n" +
            "}\n" +
            "\n" +
            "const onSave = async (data) => {\n" +
            "  if (dialog.value.isEdit) {\n" +
            "    await store.update(data.Id, data)\n" +
            "  } else {\n" +
            "    await store.create(data)\n" +
            "  }\n" +
            "  dialog.value.show = false\n" +
            "}\n" +
            "\n" +
            "const onDelete = async () => {\n" +
            "  await store.delete(deleteDialog.value.item.Id)\n" +
            "  deleteDialog.value.show = false\n" +
            "}\n" +
            "</script>\n", entityName, entityName, entityLower, entityName, entityLower,
            entityName, entityName, entityName, entityPlural));

        // 13. src/views/EntityDetail.vue
        files.put("src/views/" + entityName + "Detail.vue", String.format(
            "<template>\n" +
            "  <div>\n" +
            "    <v-btn variant=\"text\" @click=\"$router.back()\" class=\"mb-4\">\n" +
            "      <v-icon start>mdi-arrow-left</v-icon>\n" +
            "      Back to List\n" +
            "    </v-btn>\n" +
            "\n" +
            "    <v-card v-if=\"item\" :loading=\"store.loading\">\n" +
            "      <v-card-title class=\"d-flex align-center\">\n" +
            "        <v-icon start>mdi-file-document</v-icon>\n" +
            "        {{ item.Name }}\n" +
            "        <v-spacer></v-spacer>\n" +
            "        <v-btn icon variant=\"text\" @click=\"editDialog = true\">\n" +
            "          <v-icon>mdi-pencil</v-icon>\n" +
            "        </v-btn>\n" +
            "      </v-card-title>\n" +
            "\n" +
            "      <v-card-text>\n" +
            "        <v-row>\n" +
            "          <v-col cols=\"12\" md=\"6\">\n" +
            "            <v-list>\n" +
            "              <v-list-item>\n" +
            "                <v-list-item-title class=\"text-overline\">ID</v-list-item-title>\n" +
            "                <v-list-item-subtitle>{{ item.Id }}</v-list-item-subtitle>\n" +
            "              </v-list-item>\n" +
            "              <v-list-item>\n" +
            "                <v-list-item-title class=\"text-overline\">Name</v-list-item-title>\n" +
            "                <v-list-item-subtitle>{{ item.Name }}</v-list-item-subtitle>\n" +
            "              </v-list-item>\n" +
            "              <v-list-item>\n" +
            "                <v-list-item-title class=\"text-overline\">Description</v-list-item-title>\n" +
            "                <v-list-item-subtitle>{{ item.Description || '-' }}</v-list-item-subtitle>\n" +
            "              </v-list-item>\n" +
            "            </v-list>\n" +
            "          </v-col>\n" +
            "        </v-row>\n" +
            "      </v-card-text>\n" +
            "    </v-card>\n" +
            "\n" +
            "    <v-alert v-else-if=\"store.error\" type=\"error\" class=\"mt-4\">\n" +
            "      {{ store.error }}\n" +
            "    </v-alert>\n" +
            "\n" +
            "    <v-skeleton-loader v-else type=\"card\" />\n" +
            "\n" +
            "    <%sDialog\n" +
            "      v-model=\"editDialog\"\n" +
            "      :item=\"item\"\n" +
            "      :is-edit=\"true\"\n" +
            "      @save=\"onSave\"\n" +
            "    />\n" +
            "  </div>\n" +
            "</template>\n" +
            "\n" +
            "<script setup>\n" +
            "import { ref, onMounted, computed } from 'vue'\n" +
            "import { useRoute, useRouter } from 'vue-router'\n" +
            "import { use%sStore } from '@/stores/%sStore'\n" +
            "import %sDialog from '@/components/%sDialog.vue'\n" +
            "\n" +
            "const route = useRoute()\n" +
            "const router = useRouter()\n" +
            "const store = use%sStore()\n" +
            "\n" +
            "const editDialog = ref(false)\n" +
            "const item = computed(() => store.currentItem)\n" +
            "\n" +
            "onMounted(async () => {\n" +
            "  const id = route.params.id\n" +
            "  if (id) {\n" +
            "    await store.fetchById(id)\n" +
            "  }\n" +
            "})\n" +
            "\n" +
            "const onSave = async (data) => {\n" +
            "  await store.update(data.Id, data)\n" +
            "  editDialog.value = false\n" +
            "}\n" +
            "</script>\n", entityName, entityName, entityLower, entityName, entityName, entityName));

        // 14. src/views/About.vue
        files.put("src/views/About.vue", String.format(
            "<template>\n" +
            "  <v-card class=\"mx-auto\" max-width=\"600\">\n" +
            "    <v-card-title class=\"text-h5\">\n" +
            "      About %s\n" +
            "    </v-card-title>\n" +
            "\n" +
            "    <v-card-text>\n" +
            "      <p class=\"mb-4\">\n" +
            "        This application was generated by <strong>Examplesoft</strong> -\n" +
            "        The SAP Developer's AI Assistant.\n" +
            "      </p>\n" +
            "\n" +
            "      <v-divider class=\"my-4\"></v-divider>\n" +
            "\n" +
            "      <h3 class=\"text-h6 mb-2\">Technical Stack</h3>\n" +
            "      <v-chip-group>\n" +
            "        <v-chip color=\"green\">Vue 3</v-chip>\n" +
            "        <v-chip color=\"blue\">Vuetify 3</v-chip>\n" +
            "        <v-chip color=\"purple\">Pinia</v-chip>\n" +
            "        <v-chip color=\"orange\">Vite</v-chip>\n" +
            "        <v-chip color=\"teal\">SAP OData</v-chip>\n" +
            "      </v-chip-group>\n" +
            "\n" +
            "      <v-divider class=\"my-4\"></v-divider>\n" +
            "\n" +
            "      <h3 class=\"text-h6 mb-2\">Features</h3>\n" +
            "      <v-list density=\"compact\">\n" +
            "        <v-list-item prepend-icon=\"mdi-check\">CRUD Operations</v-list-item>\n" +
            "        <v-list-item prepend-icon=\"mdi-check\">SAP OData Integration</v-list-item>\n" +
            "        <v-list-item prepend-icon=\"mdi-check\">CSRF Token Handling</v-list-item>\n" +
            "        <v-list-item prepend-icon=\"mdi-check\">Responsive Design</v-list-item>\n" +
            "        <v-list-item prepend-icon=\"mdi-check\">Dark/Light Theme</v-list-item>\n" +
            "      </v-list>\n" +
            "    </v-card-text>\n" +
            "\n" +
            "    <v-card-actions>\n" +
            "      <v-btn color=\"primary\" href=\"https://examplesoft.example\" target=\"_blank\">\n" +
            "        Learn More\n" +
            "      </v-btn>\n" +
            "    </v-card-actions>\n" +
            "  </v-card>\n" +
            "</template>\n", appName));

        // 15. src/components/EntityDialog.vue
        files.put("src/components/" + entityName + "Dialog.vue", String.format(
            "<template>\n" +
            "  <v-dialog :model-value=\"modelValue\" @update:model-value=\"$emit('update:modelValue', $event)\" max-width=\"500\">\n" +
            "    <v-card>\n" +
            "      <v-card-title>\n" +
            "        {{ isEdit ? 'Edit' : 'Create' }} %s\n" +
            "      </v-card-title>\n" +
            "\n" +
            "      <v-card-text>\n" +
            "        <v-form ref=\"formRef\" v-model=\"valid\">\n" +
            "          <v-text-field\n" +
            "            v-if=\"!isEdit\"\n" +
            "            v-model=\"formData.Id\"\n" +
            "            label=\"ID\"\n" +
            "            :rules=\"[rules.required]\"\n" +
            "            variant=\"outlined\"\n" +
            "            class=\"mb-3\"\n" +
            "          />\n" +
            "\n" +
            "          <v-text-field\n" +
            "            v-model=\"formData.Name\"\n" +
            "            label=\"Name\"\n" +
            "            :rules=\"[rules.required, rules.maxLength(50)]\"\n" +
            "            variant=\"outlined\"\n" +
            "            class=\"mb-3\"\n" +
            "          />\n" +
            "\n" +
            "          <v-textarea\n" +
            "            v-model=\"formData.Description\"\n" +
            "            label=\"Description\"\n" +
            "            :rules=\"[rules.maxLength(255)]\"\n" +
            "            variant=\"outlined\"\n" +
            "            rows=\"3\"\n" +
            "          />\n" +
            "        </v-form>\n" +
            "      </v-card-text>\n" +
            "\n" +
            "      <v-card-actions>\n" +
            "        <v-spacer></v-spacer>\n" +
            "        <v-btn @click=\"$emit('update:modelValue', false)\">Cancel</v-btn>\n" +
            "        <v-btn color=\"primary\" :disabled=\"!valid\" @click=\"onSave\">\n" +
            "          {{ isEdit ? 'Update' : 'Create' }}\n" +
            "        </v-btn>\n" +
            "      </v-card-actions>\n" +
            "    </v-card>\n" +
            "  </v-dialog>\n" +
            "</template>\n" +
            "\n" +
            "<script setup>\n" +
            "import { ref, watch, computed } from 'vue'\n" +
            "\n" +
            "const props = defineProps({\n" +
            "  modelValue: Boolean,\n" +
            "  item: Object,\n" +
            "  isEdit: Boolean\n" +
            "})\n" +
            "\n" +
            "const emit = defineEmits(['update:modelValue', 'save'])\n" +
            "\n" +
            "const formRef = ref(null)\n" +
            "const valid = ref(false)\n" +
            "\n" +
            "const defaultData = { Id: '', Name: '', Description: '' }\n" +
            "const formData = ref({ ...defaultData })\n" +
            "\n" +
            "const rules = {\n" +
            "  required: v => !!v || 'Required field',\n" +
            "  maxLength: (len) => v => !v || v.length <= len || `Max ${len} characters`\n" +
            "}\n" +
            "\n" +
            "watch(() => props.modelValue, (newVal) => {\n" +
            "  if (newVal) {\n" +
            "    formData.value = props.item ? { ...props.item } : { ...defaultData }\n" +
            "  }\n" +
            "})\n" +
            "\n" +
            "const onSave = () => {\n" +
            "  if (valid.value) {\n" +
            "    emit('save', { ...formData.value })\n" +
            "  }\n" +
            "}\n" +
            "</script>\n", entityName));

        // 16. src/components/EntityList.vue
        files.put("src/components/" + entityName + "List.vue", String.format(
            "<template>\n" +
            "  <v-list lines=\"two\">\n" +
            "    <v-list-item\n" +
            "      v-for=\"item in items\"\n" +
            "      :key=\"item.Id\"\n" +
            "      :title=\"item.Name\"\n" +
            "      :subtitle=\"item.Description\"\n" +
            "      @click=\"$emit('select', item)\"\n" +
            "    >\n" +
            "      <template v-slot:prepend>\n" +
            "        <v-avatar color=\"primary\">\n" +
            "          <span class=\"text-h6\">{{ item.Name?.charAt(0) }}</span>\n" +
            "        </v-avatar>\n" +
            "      </template>\n" +
            "\n" +
            "      <template v-slot:append>\n" +
            "        <v-btn icon size=\"small\" variant=\"text\" @click.stop=\"$emit('edit', item)\">\n" +
            "          <v-icon>mdi-pencil</v-icon>\n" +
            "        </v-btn>\n" +
            "        <v-btn icon size=\"small\" variant=\"text\" color=\"error\" @click.stop=\"$emit('delete', item)\">\n" +
            "          <v-icon>mdi-delete</v-icon>\n" +
            "        </v-btn>\n" +
            "      </template>\n" +
            "    </v-list-item>\n" +
            "\n" +
            "    <v-list-item v-if=\"!items?.length\">\n" +
            "      <v-list-item-title class=\"text-center text-grey\">\n" +
            "        No items found\n" +
            "      </v-list-item-title>\n" +
            "    </v-list-item>\n" +
            "  </v-list>\n" +
            "</template>\n" +
            "\n" +
            "<script setup>\n" +
            "defineProps({\n" +
            "  items: {\n" +
            "    type: Array,\n" +
            "    default: () => []\n" +
            "  }\n" +
            "})\n" +
            "\n" +
            "defineEmits(['select', 'edit', 'delete'])\n" +
            "</script>\n", entityName));

        // 17. src/components/ErrorAlert.vue
        files.put("src/components/ErrorAlert.vue",
            "<template>\n" +
            "  <v-alert\n" +
            "    v-if=\"error\"\n" +
            "    type=\"error\"\n" +
            "    closable\n" +
            "    class=\"mb-4\"\n" +
            "    @click:close=\"$emit('close')\"\n" +
            "  >\n" +
            "    <v-alert-title>{{ title }}</v-alert-title>\n" +
            "    {{ error }}\n" +
            "  </v-alert>\n" +
            "</template>\n" +
            "\n" +
            "<script setup>\n" +
            "defineProps({\n" +
            "  error: String,\n" +
            "  title: {\n" +
            "    type: String,\n" +
            "    default: 'Error'\n" +
            "  }\n" +
            "})\n" +
            "\n" +
            "defineEmits(['close'])\n" +
            "</script>\n");

        // 18. src/styles/main.scss
        files.put("src/styles/main.scss",
            "// Main SCSS file for custom styles\n" +
            "\n" +
            "// Variables\n" +
            "$primary-color: #1976D2;\n" +
            "$secondary-color: #424242;\n" +
            "\n" +
            "// Global styles\n" +
            "body {\n" +
            "  font-family: 'Roboto', sans-serif;\n" +
            "}\n" +
            "\n" +
            "// Transitions\n" +
            ".fade-enter-active,\n" +
            ".fade-leave-active {\n" +
            "  transition: opacity 0.2s ease;\n" +
            "}\n" +
            "\n" +
            ".fade-enter-from,\n" +
            ".fade-leave-to {\n" +
            "  opacity: 0;\n" +
            "}\n" +
            "\n" +
            "// Card hover effect\n" +
            ".v-card {\n" +
            "  transition: box-shadow 0.2s ease;\n" +
            "\n" +
            "  &:hover {\n" +
            "    // box-shadow: 0 4px 12px rgba(0, 0, 0, 0.15);\n" +
            "  }\n" +
            "}\n" +
            "\n" +
            "// Custom scrollbar\n" +
            "::-webkit-scrollbar {\n" +
            "  width: 8px;\n" +
            "  height: 8px;\n" +
            "}\n" +
            "\n" +
            "::-webkit-scrollbar-track {\n" +
            "  background: #f1f1f1;\n" +
            "}\n" +
            "\n" +
            "::-webkit-scrollbar-thumb {\n" +
            "  background: #888;\n" +
            "  border-radius: 4px;\n" +
            "}\n" +
            "\n" +
            "::-webkit-scrollbar-thumb:hover {\n" +
            "  background: #555;\n" +
            "}\n" +
            "\n" +
            "// Loading overlay\n" +
            ".loading-overlay {\n" +
            "  position: fixed;\n" +
            "  top: 0;\n" +
            "  left: 0;\n" +
            "  right: 0;\n" +
            "  bottom: 0;\n" +
            "  background: rgba(255, 255, 255, 0.8);\n" +
            "  display: flex;\n" +
            "  align-items: center;\n" +
            "  justify-content: center;\n" +
            "  z-index: 9999;\n" +
            "}\n");

        // 19. ui5-deploy.yaml
        files.put("ui5-deploy.yaml", String.format(
            "specVersion: '3.0'\n" +
            "metadata:\n" +
            "  name: %s\n" +
            "type: application\n" +
            "builder:\n" +
            "  customTasks:\n" +
            "    - name: webide-extension-task-updateManifestJson\n" +
            "      beforeTask: generateManifestBundle\n" +
            "  resources:\n" +
            "    excludes:\n" +
            "      - \"/test/**\"\n" +
            "      - \"/node_modules/**\"\n" +
            "      - \"/.git/**\"\n" +
            "      - \"/.env*\"\n" +
            "deployer:\n" +
            "  type: abap\n" +
            "  app:\n" +
            "    name: Z%s\n" +
            "    package: $TMP\n" +
            "    transport: DEVK900001\n" +
            "    description: %s Vue Application\n" +
            "  target:\n" +
            "    destination: SAP_BACKEND\n", appNameLower, appName.toUpperCase().replace("-", "").replace(" ", ""), appName));

        // 20. ui5.yaml
        files.put("ui5.yaml", String.format(
            "specVersion: \"3.0\"\n" +
            "metadata:\n" +
            "  name: %s\n" +
            "type: application\n" +
            "framework:\n" +
            "  name: SAPUI5\n" +
            "  version: \"1.120.0\"\n", appNameLower));

        // 21. xs-app.json (for BTP deployment)
        files.put("xs-app.json",
            "{\n" +
            "    \"welcomeFile\": \"/index.html\",\n" +
            "    \"authenticationMethod\": \"route\",\n" +
            "    \"routes\": [\n" +
            "        {\n" +
            "            \"source\": \"^/sap/opu/odata/(.*)$\",\n" +
            "            \"target\": \"/sap/opu/odata/$1\",\n" +
            "            \"destination\": \"SAP_BACKEND\",\n" +
            "            \"authenticationType\": \"xsuaa\",\n" +
            "            \"csrfProtection\": true\n" +
            "        },\n" +
            "        {\n" +
            "            \"source\": \"^(.*)$\",\n" +
            "            \"target\": \"$1\",\n" +
            "            \"service\": \"html5-apps-repo-rt\",\n" +
            "            \"authenticationType\": \"xsuaa\"\n" +
            "        }\n" +
            "    ]\n" +
            "}\n");

        // 22. public/manifest.json: Vite copies public/ into dist on each build, which empties dist first
        files.put("public/manifest.json", String.format(
            "{\n" +
            "    \"sap.app\": {\n" +
            "        \"id\": \"%s\",\n" +
            "        \"type\": \"application\",\n" +
            "        \"title\": \"%s\",\n" +
            "        \"applicationVersion\": { \"version\": \"1.0.0\" }\n" +
            "    }\n" +
            "}\n", appNameLower, appName));

        // 23. nginx.conf
        files.put("nginx.conf", String.format(
            "# NGINX Configuration for %s Production\n" +
            "# Place this file in /etc/nginx/sites-available/%s\n" +
            "\n" +
            "server {\n" +
            "    listen 80;\n" +
            "    server_name your-domain.com;\n" +
            "\n" +
            "    root /var/www/%s/dist;\n" +
            "    index index.html;\n" +
            "\n" +
            "    # Serve Vue app\n" +
            "    location / {\n" +
            "        try_files $uri $uri/ /index.html;\n" +
            "    }\n" +
            "\n" +
            "    # Proxy SAP OData requests\n" +
            "    location /sap/ {\n" +
            "        proxy_pass %s;\n" +
            "        proxy_set_header Host $host;\n" +
            "        proxy_set_header X-Real-IP $remote_addr;\n" +
            "        proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" +
            "        proxy_set_header X-Forwarded-Proto $scheme;\n" +
            "\n" +
            "        # SSL Settings\n" +
            "        proxy_ssl_verify on;\n" +
            "        proxy_ssl_trusted_certificate /etc/ssl/certs/ca-certificates.crt;\n" +
            "        proxy_ssl_server_name on;\n" +
            "\n" +
            "        # Timeouts\n" +
            "        proxy_connect_timeout 60s;\n" +
            "        proxy_send_timeout 60s;\n" +
            "        proxy_read_timeout 60s;\n" +
            "    }\n" +
            "\n" +
            "    # Gzip compression\n" +
            "    gzip on;\n" +
            "    gzip_types text/css application/javascript application/json;\n" +
            "    gzip_min_length 1000;\n" +
            "\n" +
            "    # Security headers\n" +
            "    add_header X-Frame-Options \"SAMEORIGIN\" always;\n" +
            "    add_header X-Content-Type-Options \"nosniff\" always;\n" +
            "}\n", appName, appNameLower, appNameLower, sapHost));

        // 24. .gitignore
        files.put(".gitignore",
            "# Dependencies\n" +
            "node_modules/\n" +
            ".pnp\n" +
            ".pnp.js\n" +
            "\n" +
            "# Build\n" +
            "dist/\n" +
            "*.local\n" +
            "\n" +
            "# Environment\n" +
            ".env\n" +
            ".env.local\n" +
            ".env.*.local\n" +
            "\n" +
            "# Editor\n" +
            ".idea/\n" +
            ".vscode/\n" +
            "*.swp\n" +
            "*.swo\n" +
            "\n" +
            "# OS\n" +
            ".DS_Store\n" +
            "Thumbs.db\n" +
            "\n" +
            "# Logs\n" +
            "*.log\n" +
            "npm-debug.log*\n" +
            "\n" +
            "# Test\n" +
            "coverage/\n");

        // 25. README.md
        files.put("README.md", String.format(
            "# %s\n" +
            "\n" +
            "Vue 3 + Vuetify application consuming SAP OData service.\n" +
            "\n" +
            "Generated by **Examplesoft** - The SAP Developer's AI Assistant.\n" +
            "\n" +
            "## \ud83d\ude80 Quick Start\n" +
            "\n" +
            "```bash\n" +
            "# Install dependencies\n" +
            "npm install\n" +
            "\n" +
            "# Copy environment file\n" +
            "cp .env.example .env\n" +
            "\n" +
            "# Edit .env with your SAP credentials\n" +
            "nano .env\n" +
            "\n" +
            "# Start development server\n" +
            "npm run dev\n" +
            "```\n" +
            "\n" +
            "## \ud83d\udcc1 Project Structure\n" +
            "\n" +
            "```\n" +
            "src/\n" +
            "\u251c\u2500\u2500 components/         # Reusable Vue components\n" +
            "\u2502   \u251c\u2500\u2500 %sDialog.vue\n" +
            "\u2502   \u251c\u2500\u2500 %sList.vue\n" +
            "\u2502   \u2514\u2500\u2500 ErrorAlert.vue\n" +
            "\u251c\u2500\u2500 router/            # Vue Router configuration\n" +
            "\u251c\u2500\u2500 services/          # API services\n" +
            "\u2502   \u251c\u2500\u2500 odataClient.js # OData client with CSRF\n" +
            "\u2502   \u2514\u2500\u2500 %s.service.js\n" +
            "\u251c\u2500\u2500 stores/            # Pinia stores\n" +
            "\u2502   \u2514\u2500\u2500 %sStore.js\n" +
            "\u251c\u2500\u2500 styles/            # SCSS styles\n" +
            "\u251c\u2500\u2500 views/             # Page components\n" +
            "\u2502   \u251c\u2500\u2500 Home.vue\n" +
            "\u2502   \u251c\u2500\u2500 %s.vue\n" +
            "\u2502   \u251c\u2500\u2500 %sDetail.vue\n" +
            "\u2502   \u2514\u2500\u2500 About.vue\n" +
            "\u251c\u2500\u2500 App.vue            # Root component\n" +
            "\u2514\u2500\u2500 main.js            # Entry point\n" +
            "```\n" +
            "\n" +
            "## \ud83d\udd27 Configuration\n" +
            "\n" +
            "### Environment Variables\n" +
            "\n" +
            "| Variable | Description |\n" +
            "|----------|-------------|\n" +
            "| `VITE_SAP_HOST` | SAP system URL |\n" +
            "| `VITE_SAP_SERVICE_PATH` | OData service path |\n" +
            "| `VITE_SAP_USERNAME` | SAP username |\n" +
            "| `VITE_SAP_PASSWORD` | SAP password |\n" +
            "| `VITE_SAP_CLIENT` | SAP client |\n" +
            "\n" +
            "## \ud83d\udce6 Deployment\n" +
            "\n" +
            "### To SAP ABAP (BSP)\n" +
            "\n" +
            "```bash\n" +
            "npm run build\n" +
            "npm run deploy:abap\n" +
            "```\n" +
            "\n" +
            "### To BTP Cloud Foundry\n" +
            "\n" +
            "```bash\n" +
            "npm run build\n" +
            "cf push\n" +
            "```\n" +
            "\n" +
            "## \ud83d\udcc4 License\n" +
            "\n" +
            "MIT\n", appName, entityName, entityName, entityLower, entityLower, entityName + "s", entityName));

        // The map holds 25 entries. Every key ends in a different fixed suffix or is a fixed path,
        // so no later put can replace an earlier one, whatever entity name is given. A new map is
        // built on every call and handed to the caller, with nothing kept in this class. Callers
        // that write the files out get them in insertion order. They must create the src/services,
        // src/stores, src/views, src/components, src/router, src/styles and public directories
        // themselves, because the keys include those directories.
        return files;
    }

    /**
     * Returns the relative paths that generateVueSAPProject uses as its map keys for the same
     * entityName, without rendering any file content. The other three generator inputs do not
     * affect any path, so only the entity name is needed. Callers can use it to check or list
     * target files before generating, and the result can be compared with the generator's key set.
     * A fresh array is created on each call.
     */
    public static String[] getTemplateFileList(String entityName) {
        // The same lowering as in the generator, so the service and store file names match the
        // generator's keys exactly. A null entityName throws NullPointerException here, and the
        // result follows the default locale.
        String entityLower = entityName.toLowerCase();
        // The array has the same 25 strings as the generator's keys, built from the same
        // expressions. When a file is added to, renamed in or removed from the generator, the
        // matching entry here must change too, because nothing ties the two lists together. The
        // order follows the generator's put sequence, except that README.md and .gitignore appear
        // in reverse. Anything that compares the two by position rather than as sets will see that
        // difference.
        return new String[]{
            "package.json", "vite.config.js", "index.html", ".env.example",
            "src/main.js", "src/App.vue", "src/router/index.js",
            "src/services/odataClient.js", "src/services/" + entityLower + ".service.js",
            "src/stores/" + entityLower + "Store.js",
            "src/views/Home.vue", "src/views/" + entityName + "s.vue",
            "src/views/" + entityName + "Detail.vue", "src/views/About.vue",
            "src/components/" + entityName + "Dialog.vue", "src/components/" + entityName + "List.vue",
            "src/components/ErrorAlert.vue", "src/styles/main.scss",
            "ui5-deploy.yaml", "ui5.yaml", "xs-app.json", "public/manifest.json", "nginx.conf",
            "README.md", ".gitignore"
        };
    }
}
