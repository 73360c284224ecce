#!/usr/bin/env node
// Stand-in for the SAP ADT MCP server the plug-in starts (cyvovio.mcpServerPath, a .js path is run
// with node): MCP over stdio (JSON-RPC 2.0, one message a line: initialize,
// notifications/initialized, tools/list, tools/call -> {content:[{type:"text",text}], isError}).
// Each tool does its work by calling the SAP system at SAP_URL over the ADT REST API: Basic auth
// (SAP_USER, SAP_PASSWORD) or the browser login's cookies (SAP_COOKIES: the stored JSON array of
// "name=value" or a Cookie header), sap-client (SAP_CLIENT), and a CSRF token fetched before writes.
// Chunks stored with StoreCodeChunk are kept in this process until they are deployed.
//
// Start: SAP_URL=http://127.0.0.1:8000 SAP_CLIENT=100 SAP_USER=DEVELOPER SAP_PASSWORD=... node stubs/mcp-server/index.js
// Node.js stdlib only.
'use strict';
const http = require('http');
const https = require('https');
const readline = require('readline');

const SAP_URL = (process.env.SAP_URL || '').replace(/\/+$/, '');
const CLIENT = process.env.SAP_CLIENT || '';
const USER = (process.env.SAP_USER || '').toUpperCase();
const PASSWORD = process.env.SAP_PASSWORD || '';
const log = (...a) => process.stderr.write('[mcp-server] ' + a.join(' ') + '\n');

// ---------------------------------------------------------------- HTTP to SAP
const jar = new Map();
(function loadCookies(v) {
	if (!v) return;
	let list;
	try { list = v.trim().startsWith('[') ? JSON.parse(v) : v.split(';'); } catch (e) { list = v.split(';'); }
	for (const c of list) { const i = String(c).indexOf('='); if (i > 0) jar.set(c.slice(0, i).trim(), c.slice(i + 1).trim()); }
})(process.env.SAP_COOKIES);
let csrfToken = null;
const unesc = (s) => s.replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"').replace(/&apos;/g, "'").replace(/&amp;/g, '&');
const esc = (s) => String(s ?? '').replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
const attr = (xml, name) => { const m = new RegExp(name + '="([^"]*)"').exec(xml); return m ? unesc(m[1]) : ''; };
const tag = (xml, name) => { const m = new RegExp('<' + name + '(?:\\s[^>]*)?>([^<]*)</' + name + '>').exec(xml); return m ? unesc(m[1]) : ''; };

class SapError extends Error {
	constructor(status, message) { super(message); this.status = status; }
}
function send(method, path, opts = {}) {
	if (!SAP_URL) return Promise.reject(new SapError(0, 'SAP_URL is not set'));
	const url = new URL(SAP_URL + path);
	for (const [k, v] of Object.entries(opts.query || {})) if (v != null && v !== '') url.searchParams.set(k, v);
	if (CLIENT) url.searchParams.set('sap-client', CLIENT);
	const headers = Object.assign({ Accept: '*/*' }, opts.headers);
	if (USER) headers.Authorization = 'Basic ' + Buffer.from(USER + ':' + PASSWORD).toString('base64');
	if (jar.size) headers.Cookie = [...jar].map(([k, v]) => k + '=' + v).join('; ');
	const body = opts.body == null ? null : Buffer.from(opts.body, 'utf8');
	if (body) { headers['Content-Type'] = headers['Content-Type'] || 'application/xml'; headers['Content-Length'] = body.length; }
	return new Promise((resolve, reject) => {
		const req = (url.protocol === 'https:' ? https : http).request(url, { method, headers }, (res) => {
			const chunks = [];
			res.on('data', (c) => chunks.push(c));
			res.on('end', () => {
				for (const c of [].concat(res.headers['set-cookie'] || [])) { const [kv] = c.split(';'); const i = kv.indexOf('='); jar.set(kv.slice(0, i), kv.slice(i + 1)); }
				resolve({ status: res.statusCode, headers: res.headers, text: Buffer.concat(chunks).toString('utf8') });
			});
		});
		req.on('error', (e) => reject(new SapError(0, `cannot reach the SAP system at ${SAP_URL}: ${e.code || e.message}`)));
		req.setTimeout(60000, () => req.destroy(new Error('timeout')));
		if (body) req.write(body);
		req.end();
	});
}
async function sap(method, path, opts = {}) {
	const write = method !== 'GET';
	for (let attempt = 0; ; attempt++) {
		if (write && !csrfToken) {
			const r = await send('GET', '/sap/bc/adt/core/discovery', { headers: { 'x-csrf-token': 'fetch' } });
			if (r.status === 401) throw authError(r);
			csrfToken = r.headers['x-csrf-token'] || null;
		}
		const r = await send(method, path, Object.assign({}, opts, { headers: Object.assign({}, opts.headers, write && csrfToken ? { 'x-csrf-token': csrfToken } : {}) }));
		if (write && r.status === 403 && /CSRF/i.test(r.text) && attempt === 0) { csrfToken = null; continue; }
		if (r.status === 401) throw authError(r);
		if (r.status >= 400) throw new SapError(r.status, `${tag(r.text, 'message') || r.text.slice(0, 300) || 'HTTP ' + r.status} (HTTP ${r.status} from SAP)`);
		return r;
	}
}
const authError = (r) => new SapError(401, `SAP logon failed (401 Unauthorized) for user ${USER || '(none)'} in client ${CLIENT || '(default)'} at ${SAP_URL}: `
	+ (tag(r.text, 'message') || 'wrong user name or password'));

// ---------------------------------------------------------------- object kinds
const KINDS = {
	class: { path: 'oo/classes', type: 'CLAS/OC', root: 'class:abapClass', ns: 'http://www.sap.com/adt/oo/classes', label: 'Class' },
	interface: { path: 'oo/interfaces', type: 'INTF/OI', root: 'intf:abapInterface', ns: 'http://www.sap.com/adt/oo/interfaces', label: 'Interface' },
	program: { path: 'programs/programs', type: 'PROG/P', root: 'program:abapProgram', ns: 'http://www.sap.com/adt/programs/programs', label: 'Program' },
	group: { path: 'functions/groups', type: 'FUGR/F', root: 'group:abapFunctionGroup', ns: 'http://www.sap.com/adt/functions/groups', label: 'Function group' },
	function: { path: 'fmodules', type: 'FUGR/FF', root: 'fmodule:abapFunctionModule', ns: 'http://www.sap.com/adt/functions/fmodules', label: 'Function module' },
	table: { path: 'ddic/tables', type: 'TABL/DT', root: 'blue:blueSource', ns: 'http://www.sap.com/wbobj/blue', label: 'Table' },
	cds: { path: 'ddic/ddl/sources', type: 'DDLS/DF', root: 'ddl:ddlSource', ns: 'http://www.sap.com/adt/ddic/ddlsources', label: 'CDS view' },
};
const ALIASES = { clas: 'class', intf: 'interface', prog: 'program', report: 'program', fugr: 'group', function_group: 'group', func: 'function',
	function_module: 'function', tabl: 'table', ddls: 'cds', view: 'cds', cds_view: 'cds' };
function kindOf(t) {
	const s = String(t || 'class').toLowerCase().replace(/^\/?sap\/bc\/adt\//, '');
	const k = KINDS[s] ? s : ALIASES[s] || ALIASES[s.split('/')[0]] || Object.keys(KINDS).find((n) => KINDS[n].path === s || KINDS[n].type.toLowerCase() === s);
	if (!k) throw new SapError(400, `unknown object type "${t}" (use one of ${Object.keys(KINDS).join(', ')})`);
	return Object.assign({ kind: k }, KINDS[k]);
}
const need = (v, n) => { if (v == null || v === '') throw new SapError(400, `the argument ${n} is required`); return String(v); };
const up = (s) => String(s).trim().toUpperCase();
function uriOf(k, name, group) {
	const n = encodeURIComponent(up(name).toLowerCase());
	if (k.kind === 'function') return `/sap/bc/adt/functions/groups/${encodeURIComponent(up(need(group, 'function_group')).toLowerCase())}/fmodules/${n}`;
	return `/sap/bc/adt/${k.path}/${n}`;
}
const cleanUri = (u) => need(u, 'object_uri').replace(/^https?:\/\/[^/]+/, '').replace(/\/source\/main$/, '').split(/[?#]/)[0];
const srcPath = (inc) => (!inc || inc === 'main' ? '/source/main' : '/includes/' + inc);
const lines = (s) => String(s).split('\n').length;

// ---------------------------------------------------------------- ADT operations
async function exists(uri) {
	try { return (await sap('GET', uri)).text; } catch (e) { if (e.status === 404) return null; throw e; }
}
async function lock(uri) {
	const r = await sap('POST', uri, { query: { _action: 'LOCK', accessMode: 'MODIFY' }, headers: { 'X-sap-adt-sessiontype': 'stateful' } });
	return { handle: tag(r.text, 'LOCK_HANDLE'), corrNr: tag(r.text, 'CORRNR') };
}
const unlock = (uri, handle) => sap('POST', uri, { query: { _action: 'UNLOCK', lockHandle: handle } }).catch((e) => log('unlock', uri, e.message));
async function activate(uri, name) {
	const r = await sap('POST', '/sap/bc/adt/activation', { query: { method: 'activate', preauditRequested: 'true' },
		body: `<?xml version="1.0" encoding="UTF-8"?><adtcore:objectReferences xmlns:adtcore="http://www.sap.com/adt/core"><adtcore:objectReference adtcore:uri="${esc(uri)}" adtcore:name="${esc(up(name))}"/></adtcore:objectReferences>` });
	return [...r.text.matchAll(/<msg\b([^>]*)>[\s\S]*?<txt>([^<]*)<\/txt>/g)].filter((m) => attr(m[1], 'type') === 'E')
		.map((m) => `line ${attr(m[1], 'line')}: ${unesc(m[2])}` + (/includes\/(\w+)/.test(attr(m[1], 'href')) ? ` (include ${/includes\/(\w+)/.exec(attr(m[1], 'href'))[1]})` : ''));
}
async function create(k, name, a) {
	const body = `<?xml version="1.0" encoding="UTF-8"?><${k.root} xmlns:${k.root.split(':')[0]}="${k.ns}" xmlns:adtcore="http://www.sap.com/adt/core"`
		+ ` adtcore:description="${esc(a.description || up(name))}" adtcore:name="${esc(up(name))}" adtcore:type="${k.type}" adtcore:masterLanguage="EN" adtcore:responsible="${esc(USER)}">`
		+ `<adtcore:packageRef adtcore:name="${esc(up(a.package || '$TMP'))}"/></${k.root}>`;
	const coll = k.kind === 'function' ? uriOf(k, name, a.function_group).replace(/\/[^/]+$/, '') : `/sap/bc/adt/${k.path}`;
	return sap('POST', coll, { body, query: { corrNr: a.transport } });
}
// Creates the object when it is missing, writes its parts (include -> source) under a lock, activates.
async function deploy(k, name, parts, a) {
	const uri = uriOf(k, name, a.function_group);
	let meta = await exists(uri);
	const created = !meta;
	if (created) meta = (await create(k, name, a)).text;
	const pkg = packageOf(meta);
	const l = await lock(uri);
	const corrNr = a.transport || l.corrNr;
	try {
		for (const [inc, src] of Object.entries(parts)) {
			await sap('PUT', uri + srcPath(inc), { body: src, query: { lockHandle: l.handle, corrNr }, headers: { 'Content-Type': 'text/plain; charset=utf-8' } });
		}
	} finally {
		await unlock(uri, l.handle);
	}
	const errors = await activate(uri, name);
	const what = `${k.label} ${up(name)}`;
	if (errors.length) throw new SapError(400, `${what} was saved inactive; activation reported ${errors.length} syntax error(s):\n` + errors.join('\n'));
	return `${created ? 'Created' : 'Updated'} ${what} in package ${pkg}` + (corrNr ? ` (transport ${corrNr})` : '')
		+ ': ' + Object.entries(parts).map(([inc, s]) => `${inc} ${lines(s)} lines`).join(', ') + '; activated.';
}
const packageOf = (meta) => (/packageRef[^>]*adtcore:name="([^"]*)"/.exec(meta) || [])[1] || '';
const readSource = async (uri, inc) => (await sap('GET', uri + srcPath(inc))).text;
async function findObject(name, type) {
	const r = await sap('GET', '/sap/bc/adt/repository/informationsystem/search', { query: { operation: 'quickSearch', query: up(name), maxResults: 50, objectType: type } });
	const hit = [...r.text.matchAll(/<adtcore:objectReference\b[^>]*>/g)].map((m) => m[0]).find((x) => attr(x, 'adtcore:name') === up(name));
	if (!hit) throw new SapError(404, `no object named ${up(name)}` + (type ? ` of type ${type}` : '') + ' exists in the system');
	return { uri: attr(hit, 'adtcore:uri'), type: attr(hit, 'adtcore:type'), package: attr(hit, 'adtcore:packageName'), description: attr(hit, 'adtcore:description') };
}
// Rows (or with max 0 only the columns) of a table or CDS view through the data preview.
async function preview(name, max) {
	const r = await sap('POST', '/sap/bc/adt/datapreview/ddic', { query: { rowNumber: max, ddicEntityName: up(name) }, body: '' });
	const cols = [...r.text.matchAll(/<dataPreview:columns>([\s\S]*?)<\/dataPreview:columns>/g)].map((m) => ({
		name: attr(m[1], 'dataPreview:name'), type: attr(m[1], 'dataPreview:description'), key: attr(m[1], 'dataPreview:keyAttribute') === 'true',
		values: [...m[1].matchAll(/<dataPreview:data>([^<]*)<\/dataPreview:data>/g)].map((d) => unesc(d[1])) }));
	return { cols, total: Number(tag(r.text, 'dataPreview:totalRows')) };
}
const methodRe = (m) => new RegExp(`^([ \\t]*)METHOD\\s+${m.replace(/[~/]/g, '\\$&')}\\s*\\.[\\s\\S]*?^[ \\t]*ENDMETHOD\\s*\\.[^\\n]*`, 'im');
// Splits a class source into the global class (main), local test classes and other local classes.
function splitClass(name, src) {
	const blocks = [];
	let cur = null, pending = [];
	for (const ln of src.split('\n')) {
		const m = !cur && /^\s*CLASS\s+(\S+)\s+(DEFINITION|IMPLEMENTATION)\b/i.exec(ln);
		if (m) {
			cur = { name: up(m[1]), def: /^D/i.test(m[2]), pre: pending, lines: [ln], single: /\b(DEFERRED|LOAD|LOCAL\s+FRIENDS)\b/i.test(ln) };
			blocks.push(cur);
			pending = [];
			if (cur.single) cur = null;
		} else if (cur) {
			cur.lines.push(ln);
			if (/^\s*ENDCLASS\s*\./i.test(ln)) cur = null;
		} else pending.push(ln);
	}
	const tests = new Set(blocks.filter((b) => b.def && /FOR\s+TESTING/i.test(b.lines.join('\n').split('.')[0])).map((b) => b.name));
	const parts = { main: [], implementations: [], testclasses: [] };
	for (const b of blocks) {
		const inc = b.name === up(name) && !/LOCAL\s+FRIENDS/i.test(b.lines[0]) ? 'main' : tests.has(b.name) || (b.single && tests.size) ? 'testclasses' : 'implementations';
		parts[inc].push(...b.pre, ...b.lines);
	}
	if (!parts.main.length) throw new SapError(400, `the source holds no CLASS ${up(name)} DEFINITION`);
	parts.main.push(...pending);
	return Object.fromEntries(Object.entries(parts).filter(([k, v]) => k === 'main' || v.length).map(([k, v]) => [k, v.join('\n').trim() + '\n']));
}
const truthy = (v) => v === true || /^(true|yes|1)$/i.test(String(v ?? ''));

// ---------------------------------------------------------------- chunk store
const sessions = new Map();
function chunkStatus(id) {
	const s = sessions.get(id);
	if (!s) throw new SapError(404, `no stored code for session ${id}`);
	const missing = [...Array(s.total).keys()].filter((i) => s.chunks[i] == null);
	return { s, missing };
}
async function deployStored(a) {
	const id = need(a.session_id, 'session_id');
	const { s, missing } = chunkStatus(id);
	if (missing.length) throw new SapError(400, `session ${id} still lacks chunk(s) ${missing.join(', ')} of ${s.total}`);
	const m = Object.assign({}, s.meta, Object.fromEntries(['object_type', 'object_name', 'package', 'transport', 'description'].filter((k) => a[k]).map((k) => [k, a[k]])));
	const code = s.chunks.join('');
	const k = kindOf(m.object_type);
	if (!truthy(a.user_confirmed)) return `Preview of session ${id}: ${k.label} ${up(need(m.object_name, 'object_name'))}, ${code.length} characters in ${s.total} chunks, ${lines(code)} lines`
		+ ` for package ${up(m.package || '$TMP')}. Call again with user_confirmed=true to deploy.\n\n${code.slice(0, 600)}${code.length > 600 ? '\n...' : ''}`;
	const parts = k.kind === 'class' ? splitClass(m.object_name, code) : { main: code };
	const text = await deploy(k, need(m.object_name, 'object_name'), parts, m);
	sessions.delete(id);
	return text;
}

// ---------------------------------------------------------------- tools
const TOOLS = [];
// spec: "name* other:integer" (* = required, :type = JSON schema type, default string)
function tool(name, description, spec, run, readOnly) {
	const props = {}, required = [];
	for (const p of spec.split(/\s+/).filter(Boolean)) {
		const [n, type = 'string'] = p.replace('*', '').split(':');
		props[n] = { type };
		if (p.includes('*')) required.push(n);
	}
	TOOLS.push({ name, description, inputSchema: { type: 'object', properties: props, required }, annotations: { readOnlyHint: !!readOnly }, run });
}
const read = (name, d, spec, run) => tool(name, d, spec, run, true);
const getSource = (kind, arg) => async (a) => readSource(uriOf(kindOf(kind), need(a[arg], arg)));

read('TestConnection', 'Check the connection and logon to the SAP system', '', async () => {
	const i = JSON.parse((await sap('GET', '/sap/bc/adt/core/http/systeminformation')).text);
	return `Connected to SAP system ${i.systemID} (client ${i.client}, release ${i.release}) as ${i.userName} (${i.userFullName}) at ${SAP_URL}`;
});
read('GetClass', 'Source code of an ABAP class (main part)', 'class_name*', getSource('class', 'class_name'));
read('GetInterface', 'Source code of an ABAP interface', 'interface_name*', getSource('interface', 'interface_name'));
read('GetProgram', 'Source code of an ABAP program/report', 'program_name*', getSource('program', 'program_name'));
read('GetCDS', 'DDL source of a CDS view', 'name*', getSource('cds', 'name'));
read('GetTableSource', 'DDL source of a database table', 'table_name*', getSource('table', 'table_name'));
read('GetFunction', 'Source code of a function module (its group is looked up when not given)', 'function_name* function_group', async (a) => {
	const n = need(a.function_name, 'function_name');
	return readSource(a.function_group ? uriOf(kindOf('function'), n, a.function_group) : (await findObject(n, 'FUGR/FF')).uri);
});
read('GetSource', 'Source code of any object by its ADT URI', 'object_uri*', async (a) => readSource(cleanUri(a.object_uri)));
read('GetClassLocals', 'A class include: implementations (local classes), testclasses, macros or definitions', 'class_name* include_type',
	async (a) => (await readSource(uriOf(kindOf('class'), need(a.class_name, 'class_name')), a.include_type || 'implementations')) || `(the ${a.include_type || 'implementations'} include of ${up(a.class_name)} is empty)`);
read('GetClassMethod', 'Source code of one method of a class', 'class_name* method_name*', async (a) => {
	const src = await readSource(uriOf(kindOf('class'), need(a.class_name, 'class_name')));
	const m = methodRe(need(a.method_name, 'method_name')).exec(src);
	if (!m) throw new SapError(404, `method ${up(a.method_name)} is not implemented in class ${up(a.class_name)}`);
	return m[0];
});
read('GetTable', 'Fields of a database table (name, type, key)', 'table_name*', async (a) => {
	const n = need(a.table_name, 'table_name'), p = await preview(n, 0);
	return `Table ${up(n)}: ${p.cols.length} fields, ${p.total} rows\n` + p.cols.map((c) => `${c.key ? 'KEY ' : '    '}${c.name.padEnd(30)} ${c.type}`).join('\n');
});
read('GetTableContents', 'Data rows of a table or CDS view', 'table_name* max_rows:integer', async (a) => {
	const n = need(a.table_name, 'table_name'), p = await preview(n, Number(a.max_rows) || 100);
	const rows = p.cols.length ? p.cols[0].values.map((_, i) => p.cols.map((c) => c.values[i]).join(' | ')) : [];
	return `${up(n)}: ${rows.length} of ${p.total} rows\n${p.cols.map((c) => c.name).join(' | ')}\n${rows.join('\n')}`;
});
read('GetPackage', 'Objects and subpackages of a package', 'package_name*', async (a) => {
	const n = need(a.package_name, 'package_name');
	const r = await sap('POST', '/sap/bc/adt/repository/nodestructure', { query: { parent_type: 'DEVC/K', parent_name: up(n), withShortDescriptions: 'true' }, body: '' });
	const nodes = [...r.text.matchAll(/<SEU_ADT_REPOSITORY_OBJ_NODE>([\s\S]*?)<\/SEU_ADT_REPOSITORY_OBJ_NODE>/g)].map((m) => m[1]);
	return `Package ${up(n)}: ${nodes.length} entries\n` + nodes.map((x) => `${tag(x, 'OBJECT_TYPE').padEnd(8)} ${tag(x, 'OBJECT_NAME').padEnd(30)} ${tag(x, 'DESCRIPTION')}  ${tag(x, 'OBJECT_URI')}`).join('\n');
});
read('SearchObject', 'Find repository objects by name pattern (* wildcard)', 'query* object_type max_results:integer', async (a) => {
	const q = need(a.query, 'query');
	const r = await sap('GET', '/sap/bc/adt/repository/informationsystem/search', { query: { operation: 'quickSearch', query: q, maxResults: a.max_results || 50, objectType: a.object_type } });
	const hits = [...r.text.matchAll(/<adtcore:objectReference\b[^>]*>/g)].map((m) => m[0]);
	if (!hits.length) return `No objects match ${q}`;
	return `${hits.length} object(s) match ${q}:\n` + hits.map((h) => `${attr(h, 'adtcore:type').padEnd(8)} ${attr(h, 'adtcore:name').padEnd(30)} package ${attr(h, 'adtcore:packageName')}  ${attr(h, 'adtcore:description')}  ${attr(h, 'adtcore:uri')}`).join('\n');
});
read('GetStructure', 'Components of an object (methods, attributes, types; fields of tables and views)', 'object_name*', async (a) => {
	const n = need(a.object_name, 'object_name');
	const o = n.startsWith('/sap/') ? { uri: cleanUri(n), type: '' } : await findObject(n);
	if (/^(TABL|DDLS)/.test(o.type)) return (await TOOLS.find((t) => t.name === 'GetTable').run({ table_name: n }));
	const r = await sap('GET', o.uri + '/objectstructure');
	const items = [...r.text.matchAll(/<abapsource:objectStructureElement adtcore:name="[^"]*" adtcore:type="[^"]*" [^>]*\/>/g)].map((m) => m[0]);
	return `${attr(r.text, 'adtcore:type')} ${attr(r.text, 'adtcore:name')}` + (o.package ? ` (package ${o.package})` : '') + `: ${items.length} components\n`
		+ items.map((i) => `${(attr(i, 'visibility') || '-').padEnd(9)} ${attr(i, 'level').padEnd(8)} ${attr(i, 'kind').padEnd(10)} ${attr(i, 'adtcore:name')} (line ${attr(i, 'line')})`).join('\n');
});
read('CheckSyntax', 'Syntax check of an object (its inactive version when there is one)', 'object_uri*', async (a) => {
	const uri = cleanUri(a.object_uri);
	const r = await sap('POST', '/sap/bc/adt/checkruns', { query: { reporters: 'abapCheckRun' },
		body: `<?xml version="1.0" encoding="UTF-8"?><chkrun:checkObjectList xmlns:chkrun="http://www.sap.com/adt/checkrun" xmlns:adtcore="http://www.sap.com/adt/core"><chkrun:checkObject adtcore:uri="${esc(uri)}" chkrun:version="inactive"/></chkrun:checkObjectList>` });
	const msgs = [...r.text.matchAll(/<chkrun:checkMessage\b[^>]*>/g)].map((m) => `${attr(m[0], 'chkrun:type')} line ${(/start=(\d+)/.exec(attr(m[0], 'chkrun:uri')) || [0, '?'])[1]}: ${attr(m[0], 'chkrun:shortText')}`);
	return msgs.length ? `Syntax check of ${uri}: ${msgs.length} message(s)\n${msgs.join('\n')}` : `Syntax check of ${uri}: no syntax errors`;
});
read('GetDeploymentStatus', 'Whether an object exists, its package, version (active/inactive), last change and syntax state', 'object_type* object_name*', async (a) => {
	const k = kindOf(a.object_type), n = need(a.object_name, 'object_name');
	const uri = k.kind === 'function' ? (await findObject(n, 'FUGR/FF').catch(() => ({}))).uri : uriOf(k, n);
	const meta = uri && (await exists(uri));
	if (!meta) return `${k.label} ${up(n)} does not exist in the system yet (404): deploying it creates it.`;
	const check = (await TOOLS.find((t) => t.name === 'CheckSyntax').run({ object_uri: uri })).replace(/^Syntax check of \S+: /, '');
	return `${k.label} ${up(n)} exists: package ${packageOf(meta)},`
		+ ` version ${attr(meta, 'adtcore:version')}, last changed by ${attr(meta, 'adtcore:changedBy')} at ${attr(meta, 'adtcore:changedAt')},`
		+ ` ${lines(await readSource(uri))} source lines, syntax: ${check}`;
});
read('GetTransports', 'Open transport requests of the user (for a package when given)', 'package', async (a) => {
	const r = await sap('GET', '/sap/bc/adt/cts/transportrequests', { query: { user: USER, status: 'D' } });
	const list = [...r.text.matchAll(/<tm:request\b([^>]*)>([\s\S]*?)<\/tm:request>/g)].filter((m) => !a.package || !attr(m[1], 'tm:target') || attr(m[1], 'tm:target') === up(a.package));
	if (!list.length) return `No open transport requests` + (a.package ? ` for package ${up(a.package)}` : '') + '.';
	return `Open transport requests${a.package ? ' for package ' + up(a.package) : ''}:\n` + list.map((m) => `${attr(m[1], 'tm:number')} ${attr(m[1], 'tm:owner')} "${attr(m[1], 'tm:desc')}"`
		+ ` (${(m[2].match(/<tm:abap_object/g) || []).length} objects)`).join('\n');
});
read('GetStoredStatus', 'Which chunks of a stored-code session have arrived', 'session_id*', async (a) => {
	const { s, missing } = chunkStatus(need(a.session_id, 'session_id'));
	return `Session ${a.session_id}: ${s.total - missing.length} of ${s.total} chunks received` + (missing.length ? `, waiting for ${missing.join(', ')}` : ', complete')
		+ ` (${s.meta.object_type || '?'} ${s.meta.object_name || '?'}, ${s.chunks.join('').length} characters)`;
});

tool('CreateObject', 'Create an object (class, interface, program, group, function, table, cds) and activate it', 'object_type* name* description package transport source_code function_group', async (a) => {
	const k = kindOf(a.object_type), n = need(a.name, 'name');
	const uri = uriOf(k, n, a.function_group);
	if (await exists(uri)) throw new SapError(409, `${k.label} ${up(n)} already exists`);
	if (a.source_code) return deploy(k, n, k.kind === 'class' ? splitClass(n, a.source_code) : { main: a.source_code }, a);
	const meta = (await create(k, n, a)).text;
	const errors = await activate(uri, n);
	return `Created ${k.label} ${up(n)} in package ${packageOf(meta)}` + (a.transport ? ` (transport ${a.transport})` : '') + (errors.length ? '; not activated yet: ' + errors.join('; ') : '; activated.');
});
tool('CreateClass', 'Create an ABAP class (with its source when given)', 'class_name* description* package* transport source_code',
	(a) => TOOLS.find((t) => t.name === 'CreateObject').run(Object.assign({}, a, { object_type: 'class', name: a.class_name })));
tool('CreateProgram', 'Create an ABAP program (with its source when given)', 'program_name* description* package* transport source_code',
	(a) => TOOLS.find((t) => t.name === 'CreateObject').run(Object.assign({}, a, { object_type: 'program', name: a.program_name })));
tool('CreateClassFull', 'Create or replace a class with global class, local classes and test classes in one call', 'class_name* source_code* description* package* transport',
	(a) => deploy(kindOf('class'), need(a.class_name, 'class_name'), splitClass(a.class_name, need(a.source_code, 'source_code')), a));
tool('ModifySource', 'Write the source of an object by its ADT URI and activate it', 'object_uri* source_code* transport', async (a) => {
	const uri = cleanUri(a.object_uri);
	const m = /\/sap\/bc\/adt\/(.+)\/([^/]+)$/.exec(uri) || [];
	const k = kindOf(/\/fmodules$/.test(m[1] || '') ? 'function' : m[1]);
	return deploy(k, decodeURIComponent(m[2]), { main: need(a.source_code, 'source_code') }, Object.assign({}, a, { function_group: (/groups\/([^/]+)\/fmodules/.exec(uri) || [])[1] }));
});
tool('ModifyClass', 'Write the main source of an existing class and activate it', 'class_name* source_code* transport package', async (a) => {
	const n = need(a.class_name, 'class_name');
	if (!(await exists(uriOf(kindOf('class'), n)))) throw new SapError(404, `class ${up(n)} does not exist (use CreateClass or CreateClassFull)`);
	return deploy(kindOf('class'), n, { main: need(a.source_code, 'source_code') }, a);
});
tool('ModifyProgram', 'Write the source of an existing program and activate it', 'program_name* source_code* transport package', async (a) => {
	const n = need(a.program_name, 'program_name');
	if (!(await exists(uriOf(kindOf('program'), n)))) throw new SapError(404, `program ${up(n)} does not exist (use CreateProgram)`);
	return deploy(kindOf('program'), n, { main: need(a.source_code, 'source_code') }, a);
});
tool('ModifyClassMethod', 'Replace the implementation of one method of a class and activate it', 'class_name* method_name* new_implementation* package transport', async (a) => {
	const n = need(a.class_name, 'class_name'), meth = need(a.method_name, 'method_name'), impl = need(a.new_implementation, 'new_implementation');
	const src = await readSource(uriOf(kindOf('class'), n));
	const m = methodRe(meth).exec(src);
	if (!m) throw new SapError(404, `method ${up(meth)} is not implemented in class ${up(n)}`);
	const block = /^\s*METHOD\s/i.test(impl) ? impl.trim() : `METHOD ${meth.toLowerCase()}.\n${impl.replace(/^\n+|\s+$/g, '')}\n${m[1]}ENDMETHOD.`;
	const text = await deploy(kindOf('class'), n, { main: src.slice(0, m.index) + m[1] + block + src.slice(m.index + m[0].length) }, a);
	return `Method ${up(meth)} of class ${up(n)} replaced. ` + text;
});
const activateTool = (k, arg) => async (a) => {
	const uri = k ? uriOf(kindOf(k), need(a[arg], arg)) : cleanUri(a.object_uri);
	const errors = await activate(uri, k ? a[arg] : uri.split('/').pop());
	if (errors.length) throw new SapError(400, `activation of ${uri} reported ${errors.length} syntax error(s):\n${errors.join('\n')}`);
	return `Activated ${uri}.`;
};
tool('ActivateObject', 'Activate an object by its ADT URI', 'object_uri*', activateTool(null));
tool('ActivateClass', 'Activate a class', 'class_name*', activateTool('class', 'class_name'));
tool('ActivateProgram', 'Activate a program', 'program_name*', activateTool('program', 'program_name'));
tool('DeleteObject', 'Delete an object by its ADT URI', 'object_uri* transport', async (a) => {
	const uri = cleanUri(a.object_uri);
	const l = await lock(uri);
	try {
		await sap('DELETE', uri, { query: { lockHandle: l.handle, corrNr: a.transport || l.corrNr } });
	} catch (e) {
		await unlock(uri, l.handle);
		throw e;
	}
	return `Deleted ${uri}` + (a.transport || l.corrNr ? ` (transport ${a.transport || l.corrNr})` : '') + '.';
});
tool('ReleaseLock', 'Release the edit lock of this user on an object', 'object_uri*', async (a) => {
	const uri = cleanUri(a.object_uri);
	const l = await lock(uri);
	await sap('POST', uri, { query: { _action: 'UNLOCK', lockHandle: l.handle } });
	return `Lock on ${uri} released.`;
});
tool('ProposeAndDeploy', 'Deploy a small source (create or update, then activate); without user_confirmed only a preview', 'object_type* object_name* source_code* package transport description user_confirmed:boolean', async (a) => {
	const k = kindOf(a.object_type), n = need(a.object_name, 'object_name'), src = need(a.source_code, 'source_code');
	const uri = uriOf(k, n, a.function_group);
	if (!truthy(a.user_confirmed)) {
		const old = (await exists(uri)) ? await readSource(uri) : null;
		const oldLines = old == null ? [] : old.split('\n'), newLines = src.split('\n');
		return `Proposal for ${k.label} ${up(n)} (package ${up(a.package || '$TMP')}): ` + (old == null ? `new object, ${newLines.length} lines.`
			: `replaces ${oldLines.length} lines with ${newLines.length} lines (${newLines.filter((l) => !oldLines.includes(l)).length} new or changed).`) + ' Call again with user_confirmed=true to deploy.';
	}
	return deploy(k, n, { main: src }, a);
});
tool('CreateTransport', 'Create a workbench transport request', 'description* package type object_ref', async (a) => {
	const body = `<?xml version="1.0" encoding="UTF-8"?><asx:abap xmlns:asx="http://www.sap.com/abapxml" version="1.0"><asx:values><DATA><OPERATION>I</OPERATION>`
		+ `<DEVCLASS>${esc(a.package ? up(a.package) : '')}</DEVCLASS><REQUEST_TEXT>${esc(need(a.description, 'description'))}</REQUEST_TEXT><REF>${esc(a.object_ref || '')}</REF>`
		+ `<TYPE>${/custom/i.test(a.type || '') ? 'W' : 'K'}</TYPE></DATA></asx:values></asx:abap>`;
	const r = await sap('POST', '/sap/bc/adt/cts/transports', { body });
	const nr = r.text.trim().split('/').pop();
	return `Transport request ${nr} created: "${a.description}"` + (a.package ? ` for package ${up(a.package)}` : '') + '.';
});
tool('StoreCodeChunk', 'Store one chunk of a large source; the last chunk (is_last) deploys the whole', 'session_id* chunk_index*:integer total_chunks*:integer code_chunk* object_type object_name package transport description is_last:boolean', async (a) => {
	const id = need(a.session_id, 'session_id'), i = Number(a.chunk_index), total = Number(a.total_chunks);
	if (!(total > 0) || !(i >= 0 && i < total)) throw new SapError(400, `chunk_index ${a.chunk_index} is outside 0..${total - 1}`);
	const s = sessions.get(id) || { total, chunks: [], meta: {} };
	if (s.total !== total) throw new SapError(400, `session ${id} was started with ${s.total} chunks, not ${total}`);
	s.chunks[i] = String(a.code_chunk ?? '');
	for (const k of ['object_type', 'object_name', 'package', 'transport', 'description']) if (a[k]) s.meta[k] = a[k];
	sessions.set(id, s);
	const got = s.chunks.filter((c) => c != null).length;
	const text = `Stored chunk ${i + 1} of ${total} for session ${id} (${got}/${total} received).`;
	return truthy(a.is_last) ? text + '\n' + (await deployStored({ session_id: id, user_confirmed: true })) : text;
});
tool('DeployStoredCode', 'Deploy the code stored for a session; without user_confirmed only a preview', 'session_id* user_confirmed:boolean object_type object_name package transport description', deployStored);

// ---------------------------------------------------------------- MCP over stdio
let pending = 0, closed = false;
const out = (m) => process.stdout.write(JSON.stringify(Object.assign({ jsonrpc: '2.0' }, m)) + '\n');
async function handle(m) {
	const { id, method, params = {} } = m;
	if (method === 'initialize') return out({ id, result: { protocolVersion: params.protocolVersion || '2024-11-05', capabilities: { tools: {} }, serverInfo: { name: 'sap-adt', version: '1.0.0' } } });
	if (method === 'tools/list') return out({ id, result: { tools: TOOLS.map(({ name, description, inputSchema, annotations }) => ({ name, description, inputSchema, annotations })) } });
	if (method === 'ping') return out({ id, result: {} });
	if (method === 'tools/call') {
		const t = TOOLS.find((x) => x.name === params.name);
		if (!t) return out({ id, result: { content: [{ type: 'text', text: `Error: unknown tool ${params.name}` }], isError: true } });
		try {
			const text = await t.run(params.arguments || {});
			log('call', t.name, 'ok');
			return out({ id, result: { content: [{ type: 'text', text: String(text) }], isError: false } });
		} catch (e) {
			log('call', t.name, 'error', e.message);
			return out({ id, result: { content: [{ type: 'text', text: 'Error: ' + e.message }], isError: true } });
		}
	}
	if (id !== undefined && !String(method).startsWith('notifications/')) out({ id, error: { code: -32601, message: 'Method not found: ' + method } });
}
readline.createInterface({ input: process.stdin }).on('line', (line) => {
	if (!line.trim()) return;
	let m;
	try { m = JSON.parse(line); } catch (e) { return out({ id: null, error: { code: -32700, message: 'Parse error' } }); }
	pending++;
	handle(m).catch((e) => out({ id: m.id, error: { code: -32603, message: e.message } })).finally(() => --pending || !closed || process.exit(0));
}).on('close', () => (closed = true) && !pending && process.exit(0));
log(`ready, SAP ${SAP_URL || '(SAP_URL not set)'} client ${CLIENT || '(default)'} user ${USER || '(cookies)'}`);
