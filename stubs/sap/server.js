#!/usr/bin/env node
// Stand-in for the SAP system the plug-in and its MCP server talk to: one HTTP server holding an
// ABAP repository (classes, interfaces, programs, function groups and modules, tables with rows, CDS
// views, packages, transports) in a JSON file. It serves the ADT REST subset the MCP stand-in uses
// (source read/write, lock/unlock, activation with a syntax check, check runs, quick search, package
// contents, object structure, transports, data preview, object creation and deletion), an OData
// catalog with $metadata and entity sets for the Service Browser, and the reentrance-ticket redirect
// of the browser login. Basic auth against the users in settings.json, per client (sap-client);
// a CSRF token (x-csrf-token: fetch) is needed for every write.
//
// Start: node stubs/sap/server.js [--port N] [--data FILE] [--settings FILE]
//   --port (or env SAP_PORT; 0 picks a free port), default 8000. Prints "listening 127.0.0.1:PORT".
//   --data: the working copy of the repository, default data.json beside this file; made from
//   seed.json on first start. --settings: users and system, default settings.json beside this file.
// Node.js stdlib only.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

function opt(name, envName) {
	const i = process.argv.indexOf('--' + name);
	return i > 1 && i + 1 < process.argv.length ? process.argv[i + 1] : process.env[envName];
}
const PORT = Number(opt('port', 'SAP_PORT') ?? 8000);
const DATA_FILE = opt('data', 'SAP_DATA') || path.join(__dirname, 'data.json');
const settings = JSON.parse(fs.readFileSync(opt('settings', 'SAP_SETTINGS') || path.join(__dirname, 'settings.json'), 'utf8'));
if (!fs.existsSync(DATA_FILE)) fs.copyFileSync(path.join(__dirname, 'seed.json'), DATA_FILE);
const db = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8'));
const save = () => fs.writeFileSync(DATA_FILE, JSON.stringify(db, null, 1));
const log = (...a) => console.log(new Date().toISOString(), ...a);
const now = () => new Date().toISOString().replace(/\.\d+Z$/, 'Z');
const SID = settings.system.sid;

// ---------------------------------------------------------------- xml helpers
const esc = (s) => String(s ?? '').replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
const unesc = (s) => s.replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"').replace(/&apos;/g, "'").replace(/&amp;/g, '&');
const attr = (xml, name) => { const m = new RegExp(name + '="([^"]*)"').exec(xml); return m ? unesc(m[1]) : ''; };
const tag = (xml, name) => { const m = new RegExp('<' + name + '(?:\\s[^>]*)?>([^<]*)</' + name + '>').exec(xml); return m ? unesc(m[1]) : ''; };
const XML = '<?xml version="1.0" encoding="utf-8"?>';
const ADTCORE = 'xmlns:adtcore="http://www.sap.com/adt/core"';
const asx = (inner) => XML + '<asx:abap xmlns:asx="http://www.sap.com/abapxml" version="1.0"><asx:values><DATA>' + inner + '</DATA></asx:values></asx:abap>';

// ---------------------------------------------------------------- object kinds
// collection path -> ADT type, root element of the object's metadata, source template
const KINDS = {
	'oo/classes': { type: 'CLAS/OC', root: 'class:abapClass', ns: 'xmlns:class="http://www.sap.com/adt/oo/classes"', label: 'Class',
		template: (n) => `CLASS ${n} DEFINITION PUBLIC FINAL CREATE PUBLIC.\n  PUBLIC SECTION.\n  PROTECTED SECTION.\n  PRIVATE SECTION.\nENDCLASS.\n\nCLASS ${n} IMPLEMENTATION.\nENDCLASS.\n` },
	'oo/interfaces': { type: 'INTF/OI', root: 'intf:abapInterface', ns: 'xmlns:intf="http://www.sap.com/adt/oo/interfaces"', label: 'Interface',
		template: (n) => `INTERFACE ${n} PUBLIC.\nENDINTERFACE.\n` },
	'programs/programs': { type: 'PROG/P', root: 'program:abapProgram', ns: 'xmlns:program="http://www.sap.com/adt/programs/programs"', label: 'Program',
		template: (n) => `REPORT ${n}.\n` },
	'functions/groups': { type: 'FUGR/F', root: 'group:abapFunctionGroup', ns: 'xmlns:group="http://www.sap.com/adt/functions/groups"', label: 'Function group',
		template: (n) => `FUNCTION-POOL ${n}.\n` },
	'fmodules': { type: 'FUGR/FF', root: 'fmodule:abapFunctionModule', ns: 'xmlns:fmodule="http://www.sap.com/adt/functions/fmodules"', label: 'Function module',
		template: (n) => `FUNCTION ${n}.\n\nENDFUNCTION.\n` },
	'ddic/tables': { type: 'TABL/DT', root: 'blue:blueSource', ns: 'xmlns:blue="http://www.sap.com/wbobj/blue"', label: 'Table',
		template: (n) => `@EndUserText.label : '${n}'\n@AbapCatalog.tableCategory : #TRANSPARENT\ndefine table ${n} {\n  key client : abap.clnt not null;\n}\n` },
	'ddic/ddl/sources': { type: 'DDLS/DF', root: 'ddl:ddlSource', ns: 'xmlns:ddl="http://www.sap.com/adt/ddic/ddlsources"', label: 'CDS view', template: () => '' },
};
const kindOfType = (t) => Object.entries(KINDS).find(([, k]) => k.type === t);
const key = (type, name) => type + ':' + name.toUpperCase();
function uriOf(o) {
	if (o.type === 'FUGR/FF') return `/sap/bc/adt/functions/groups/${encodeURIComponent(o.group.toLowerCase())}/fmodules/${encodeURIComponent(o.name.toLowerCase())}`;
	return `/sap/bc/adt/${kindOfType(o.type)[0]}/${encodeURIComponent(o.name.toLowerCase())}`;
}
const objByUri = (uri) => Object.values(db.objects).find((o) => uriOf(o) === String(uri).split(/[?#]/)[0].replace(/\/source\/main$/, '').toLowerCase().replace(/%2f/g, '%2F'));
const source = (o, include = 'main', version) => {
	const v = version === 'active' ? o.active : version === 'inactive' ? o.inactive : o.inactive || o.active;
	return v ? v[include] ?? '' : null;
};
const isLocalPackage = (p) => p.startsWith('$');

// ---------------------------------------------------------------- errors
class AdtError extends Error {
	constructor(status, message, type) { super(message); this.status = status; this.type = type || 'ExceptionResourceFailure'; }
}
const fail = (status, message, type) => { throw new AdtError(status, message, type); };
const excXml = (e) => XML + '<exc:exception xmlns:exc="http://www.sap.com/abapxml/types/communicationframework"><namespace id="com.sap.adt"/>'
	+ `<type id="${esc(e.type)}"/><message lang="EN">${esc(e.message)}</message><localizedMessage lang="EN">${esc(e.message)}</localizedMessage></exc:exception>`;

// ---------------------------------------------------------------- ABAP / DDL checks
// Splits ABAP source into statements (comments dropped, string literals kept) with their start line.
function statements(src) {
	const out = [];
	let cur = '', line = 1, start = 0, quote = null;
	for (let i = 0; i < src.length; i++) {
		const c = src[i];
		if (c === '\n') line++;
		if (quote) { cur += c; if (c === quote) quote = null; continue; }
		if (c === '*' && (i === 0 || src[i - 1] === '\n')) { while (i < src.length && src[i] !== '\n') i++; i--; continue; }
		if (c === '"') { while (i < src.length && src[i] !== '\n') i++; i--; continue; }
		if (c === "'" || c === '`' || c === '|') quote = c;
		if (!cur.trim() && /\S/.test(c)) start = line;
		if (c === '.' && !/\w/.test(src[i + 1] || '') ) { if (cur.trim()) out.push({ text: cur.trim().replace(/\s+/g, ' '), line: start }); cur = ''; continue; }
		cur += c;
	}
	if (cur.trim()) out.push({ text: cur.trim().replace(/\s+/g, ' '), line: start, open: true });
	return out;
}
const BLOCKS = { CLASS: 'ENDCLASS', METHOD: 'ENDMETHOD', IF: 'ENDIF', LOOP: 'ENDLOOP', DO: 'ENDDO', WHILE: 'ENDWHILE', CASE: 'ENDCASE',
	TRY: 'ENDTRY', FORM: 'ENDFORM', FUNCTION: 'ENDFUNCTION', INTERFACE: 'ENDINTERFACE', MODULE: 'ENDMODULE' };
const ENDS = Object.fromEntries(Object.entries(BLOCKS).map(([k, v]) => [v, k]));
// Names declared with a keyword (METHODS, DATA...), chained (METHODS: a, b.) or not.
function declared(stmts, kw) {
	const names = [];
	for (const s of stmts) {
		const m = new RegExp('^(?:CLASS-)?' + kw + '\\b:?\\s*(.*)$', 'i').exec(s.text);
		if (m) for (const part of (s.text.includes(':') ? m[1].split(',') : [m[1]])) {
			const n = part.trim().split(/\s+/)[0];
			if (/^[A-Z_][\w/~]*$/i.test(n)) names.push({ name: n.toUpperCase(), line: s.line, text: part });
		}
	}
	return names;
}
function checkAbap(o, src, include) {
	const msgs = [];
	const E = (line, text) => msgs.push({ line, text, type: 'E' });
	const st = statements(src);
	const stack = [];
	for (const s of st) {
		const w = s.text.split(/[\s:(]/)[0].toUpperCase();
		if (BLOCKS[w] && !(w === 'CLASS' && /\b(DEFERRED|LOAD)\b/i.test(s.text)) && !(w === 'INTERFACE' && /\b(DEFERRED|LOAD)\b/i.test(s.text))) stack.push({ w, line: s.line });
		else if (ENDS[w]) {
			const top = stack.pop();
			if (!top || top.w !== ENDS[w]) { E(s.line, `${w} without ${ENDS[w]}` + (top ? ` (open ${top.w} from line ${top.line})` : '')); if (top) stack.push(top); }
		}
	}
	for (const b of stack) E(b.line, `${b.w} is not closed: ${BLOCKS[b.w]} is missing`);
	const last = st[st.length - 1];
	if (last && last.open) E(last.line, `The last statement is not concluded by a period: "${last.text.slice(0, 40)}"`);
	if (include !== 'main') return msgs;
	const N = o.name.toUpperCase(), t = o.type;
	if (t === 'CLAS/OC') {
		if (!st.some((s) => new RegExp(`^CLASS ${N} DEFINITION\\b`, 'i').test(s.text))) E(1, `The global class ${N} has no CLASS ${N} DEFINITION`);
		if (!st.some((s) => new RegExp(`^CLASS ${N} IMPLEMENTATION\\b`, 'i').test(s.text))) E(1, `The global class ${N} has no CLASS ${N} IMPLEMENTATION`);
		const impl = st.filter((s) => /^METHOD /i.test(s.text)).map((s) => ({ name: s.text.split(' ')[1].toUpperCase(), line: s.line }));
		const decl = declared(st, 'METHODS');
		for (const d of decl) if (!/\bABSTRACT\b/i.test(d.text) && !impl.some((m) => m.name === d.name)) E(d.line, `The method ${d.name} is declared but not implemented`);
		for (const m of impl) if (!m.name.includes('~') && !decl.some((d) => d.name === m.name)) E(m.line, `The method ${m.name} is not declared in the class definition`);
	} else if (t === 'INTF/OI' && !st.some((s) => new RegExp(`^INTERFACE ${N}\\b`, 'i').test(s.text))) E(1, `INTERFACE ${N} is missing`);
	else if (t === 'PROG/P' && !(st[0] && /^(REPORT|PROGRAM)\b/i.test(st[0].text))) E(st[0] ? st[0].line : 1, 'The program must start with REPORT or PROGRAM');
	else if (t === 'FUGR/FF' && !(st[0] && new RegExp(`^FUNCTION ${N}\\b`, 'i').test(st[0].text))) E(1, `FUNCTION ${N} is missing`);
	return msgs;
}
function checkDdl(o, src) {
	const msgs = [];
	const E = (line, text) => msgs.push({ line, text, type: 'E' });
	const lineOf = (i) => src.slice(0, i).split('\n').length;
	if ((src.match(/\{/g) || []).length !== (src.match(/\}/g) || []).length) E(1, 'Unbalanced braces { }');
	if (o.type === 'TABL/DT') {
		const m = /define\s+table\s+([\w/]+)\s*\{/i.exec(src);
		if (!m) E(1, 'DEFINE TABLE name { ... } is missing');
		else if (m[1].toUpperCase() !== o.name) E(lineOf(m.index), `The table name ${m[1]} differs from ${o.name}`);
		if (m && !tableFields(src).length) E(lineOf(m.index), 'The table has no fields');
		return msgs;
	}
	const m = /define\s+(?:root\s+)?view(?:\s+entity)?\s+([\w/]+)/i.exec(src);
	if (!m) return E(1, 'DEFINE VIEW ENTITY name is missing'), msgs;
	if (m[1].toUpperCase() !== o.name) E(lineOf(m.index), `The view name ${m[1]} differs from the DDL source name ${o.name}`);
	const f = /select\s+from\s+([\w/]+)/i.exec(src);
	if (!f) E(lineOf(m.index), 'SELECT FROM data source is missing');
	else if (!findEntity(f[1])) E(lineOf(f.index), `The data source ${f[1].toUpperCase()} does not exist`);
	return msgs;
}
function check(o, include = 'main', src = source(o, include)) {
	return /^(TABL|DDLS)/.test(o.type) ? checkDdl(o, src || '') : checkAbap(o, src || '', include);
}

// ---------------------------------------------------------------- data (tables, CDS views)
// Fields of a table from its DDL source: [{name, type, key, length}]
function tableFields(src) {
	const body = (/\{([\s\S]*)\}/.exec(src) || [])[1] || '';
	return body.split(';').map((l) => /^\s*(?:@[^\n]*\n\s*)*(key\s+)?([\w/]+)\s*:\s*([\w.]+(?:\(\s*\d+\s*(?:,\s*\d+\s*)?\))?)/i.exec(l)).filter(Boolean)
		.map((m) => ({ name: m[2].toUpperCase(), type: m[3].toLowerCase().replace(/\s/g, ''), key: !!m[1] }));
}
const findEntity = (n) => db.objects[key('TABL/DT', n)] || db.objects[key('DDLS/DF', n)];
// Columns and rows of a table or CDS view, rows of the logon client only.
function entityData(name, client, depth = 0) {
	const o = findEntity(name);
	if (!o || depth > 5) fail(404, `Table or view ${String(name).toUpperCase()} does not exist`, 'ExceptionResourceNotFound');
	const src = source(o, 'main', 'active');
	if (src == null) fail(400, `${o.name} is not active`);
	if (o.type === 'TABL/DT') {
		const cols = tableFields(src);
		const cl = cols.find((c) => c.type === 'abap.clnt');
		return { cols, rows: (o.rows || []).filter((r) => !cl || r[cl.name] === client) };
	}
	const from = /select\s+from\s+([\w/]+)/i.exec(src);
	const base = entityData(from[1], client, depth + 1);
	const elems = ((/\{([\s\S]*)\}/.exec(src) || [])[1] || '').split(',').map((e) => e.replace(/\/\/.*$|^\s*@.*$/gm, '').trim()).filter(Boolean);
	const cols = elems.map((e) => {
		const m = /^(key\s+)?(.+?)(?:\s+as\s+([\w]+))?$/i.exec(e);
		const terms = m[2].split(/\s*([+-])\s*/).map((t) => t.split('.').pop().toUpperCase());
		const bc = base.cols.find((c) => c.name === terms[0]) || { type: 'abap.char(40)' };
		return { name: (m[3] || terms[0]).toUpperCase(), type: bc.type, key: !!m[1], terms };
	});
	const val = (r, terms) => terms.length === 1 ? r[terms[0]]
		: terms.reduce((acc, t, i) => (i % 2 ? acc : terms[i - 1] === '-' ? acc - Number(r[t]) : acc + Number(r[t])), 0);
	return { cols, rows: base.rows.map((r) => Object.fromEntries(cols.map((c) => [c.name, val(r, c.terms)]))) };
}
const abapKind = (t) => (/clnt|char|numc|cuky|unit|lang|string/.test(t) ? 'C' : /dats/.test(t) ? 'D' : /int/.test(t) ? 'I' : /curr|dec|quan|fltp/.test(t) ? 'P' : 'C');
const typeLen = (t) => Number((/\((\d+)/.exec(t) || [])[1] || (/clnt/.test(t) ? 3 : /dats/.test(t) ? 8 : /cuky/.test(t) ? 5 : 10));

// ---------------------------------------------------------------- auth, CSRF, tickets
const csrfTokens = new Map(); // user|client -> token
const tickets = new Map(); // ticket -> {user, client, until}
function cookies(req) {
	return Object.fromEntries((req.headers.cookie || '').split(';').map((c) => c.trim().split('=')).filter((p) => p[0]).map(([k, ...v]) => [k, v.join('=')]));
}
function logon(req, url) {
	const client = url.searchParams.get('sap-client') || req.headers['sap-client'] || req.headers['x-sap-client'] || settings.system.defaultClient;
	const realm = { 'WWW-Authenticate': `Basic realm="SAP NetWeaver Application Server [${SID}/${client}]"` };
	if (!settings.system.clients[client]) throw Object.assign(new AdtError(401, `Logon failed: client ${client} is not available in system ${SID}`), { headers: realm });
	const auth = /^Basic\s+(.+)$/i.exec(req.headers.authorization || '');
	if (auth) {
		const [user, ...pw] = Buffer.from(auth[1], 'base64').toString('utf8').split(':');
		const u = settings.users.find((x) => x.user === user.toUpperCase());
		if (!u || u.password !== pw.join(':')) throw Object.assign(new AdtError(401, `Logon failed: wrong user name or password (user ${user.toUpperCase()}, client ${client})`), { headers: realm });
		if (!u.clients.includes(client)) throw Object.assign(new AdtError(401, `Logon failed: user ${u.user} does not exist in client ${client}`), { headers: realm });
		return { u, client };
	}
	const given = cookies(req)['sap-reentrance-ticket'], t = given && tickets.get(decodeURIComponent(given));
	if (t && t.until > Date.now() && t.client === client) return { u: settings.users.find((x) => x.user === t.user), client };
	throw Object.assign(new AdtError(401, given ? `Logon failed: the reentrance ticket is unknown, expired or not for client ${client}` : 'Logon required'), { headers: realm });
}
function csrf(req, res, who, write) {
	const k = who.u.user + '|' + who.client;
	if (/^fetch$/i.test(req.headers['x-csrf-token'] || '')) {
		if (!csrfTokens.has(k)) csrfTokens.set(k, crypto.randomBytes(16).toString('base64'));
		res.setHeader('x-csrf-token', csrfTokens.get(k));
	}
	if (write && (!req.headers['x-csrf-token'] || req.headers['x-csrf-token'] !== csrfTokens.get(k))) {
		res.setHeader('x-csrf-token', 'Required');
		fail(403, 'CSRF token validation failed', 'ExceptionCsrfTokenValidationFailed');
	}
}
const mayDevelop = (who) => who.u.develop || fail(403, `User ${who.u.user} has no authorization to change repository objects (S_DEVELOP)`, 'ExceptionNotAuthorized');

// ---------------------------------------------------------------- transports
function openTransports(user) {
	return Object.entries(db.transports).filter(([, t]) => t.status === 'D' && (!user || t.owner === user));
}
// The transport an object change goes to: none for local packages, else an open request.
function transportFor(o, corrNr, who) {
	if (isLocalPackage(o.package)) return '';
	const held = openTransports().find(([, t]) => t.objects.includes(key(o.type, o.name)));
	const nr = (corrNr || (held && held[0]) || '').toUpperCase();
	if (!nr) fail(400, `${o.name} is in the transportable package ${o.package}: a transport request (corrNr) is required`
		+ ` (open requests of ${who.u.user}: ${openTransports(who.u.user).map(([n]) => n).join(', ') || 'none'})`, 'ExceptionTransportRequired');
	const t = db.transports[nr];
	if (!t || t.status !== 'D') fail(400, `Transport request ${nr} does not exist or is released`);
	if (held && held[0] !== nr) fail(400, `${o.name} is already locked in transport request ${held[0]}`);
	if (!t.objects.includes(key(o.type, o.name))) t.objects.push(key(o.type, o.name));
	return nr;
}

// ---------------------------------------------------------------- ADT responses
function metaXml(o) {
	const k = kindOfType(o.type)[1];
	const inc = o.type === 'CLAS/OC' ? Object.keys(Object.assign({}, o.active, o.inactive)).filter((i) => i !== 'main')
		.map((i) => `<class:include class:includeType="${i}" adtcore:sourceUri="includes/${i}"/>`).join('') : '';
	return XML + `<${k.root} ${k.ns} ${ADTCORE} adtcore:name="${esc(o.name)}" adtcore:type="${o.type}" adtcore:description="${esc(o.description)}"`
		+ ` adtcore:version="${o.inactive ? 'inactive' : 'active'}" adtcore:createdBy="${o.createdBy}" adtcore:createdAt="${o.createdAt}"`
		+ ` adtcore:changedBy="${o.changedBy}" adtcore:changedAt="${o.changedAt}" adtcore:responsible="${o.createdBy}" adtcore:masterLanguage="EN">`
		+ `<adtcore:packageRef adtcore:uri="/sap/bc/adt/packages/${encodeURIComponent(o.package.toLowerCase())}" adtcore:type="DEVC/K" adtcore:name="${esc(o.package)}"/>`
		+ (o.group ? `<adtcore:containerRef adtcore:type="FUGR/F" adtcore:name="${esc(o.group)}"/>` : '') + `<abapsource:sourceUri xmlns:abapsource="http://www.sap.com/adt/abapsource">source/main</abapsource:sourceUri>${inc}</${k.root}>`;
}
const refXml = (o) => `<adtcore:objectReference adtcore:uri="${uriOf(o)}" adtcore:type="${o.type}" adtcore:name="${esc(o.name)}" adtcore:packageName="${esc(o.package)}" adtcore:description="${esc(o.description)}"/>`;
const msgsXml = (list) => XML + '<chkl:messages xmlns:chkl="http://www.sap.com/abapxml/checklist">' + list.map((m) =>
	`<msg objDescr="${esc(m.obj)}" type="${m.type}" line="${m.line}" href="${esc(m.href)}" forceSupported="true"><shortText><txt>${esc(m.text)}</txt></shortText></msg>`).join('') + '</chkl:messages>';
function structureXml(o) {
	const st = statements(source(o) || '');
	let vis = 'public';
	const items = [];
	const KW = { METHODS: 'OM', DATA: 'OA', CONSTANTS: 'OA', TYPES: 'OT', EVENTS: 'OE', INTERFACES: 'OR', FORM: 'PU' };
	for (const s of st) {
		const sec = /^(PUBLIC|PROTECTED|PRIVATE) SECTION$/i.exec(s.text);
		if (sec) { vis = sec[1].toLowerCase(); continue; }
		if (/^CLASS \S+ IMPLEMENTATION/i.test(s.text)) break;
		for (const kw of Object.keys(KW)) for (const d of declared([s], kw)) {
			const pre = o.type === 'PROG/P' ? 'PROG/' : o.type.slice(0, 4) + '/';
			items.push(`<abapsource:objectStructureElement adtcore:name="${esc(d.name)}" adtcore:type="${pre + KW[kw]}" visibility="${o.type === 'PROG/P' ? '' : vis}"`
				+ ` level="${/^CLASS-/i.test(s.text) ? 'static' : 'instance'}" kind="${kw.toLowerCase()}" line="${d.line}"/>`);
		}
	}
	return XML + `<abapsource:objectStructureElement xmlns:abapsource="http://www.sap.com/adt/abapsource" ${ADTCORE} adtcore:name="${esc(o.name)}" adtcore:type="${o.type}">${items.join('')}</abapsource:objectStructureElement>`;
}
function dataPreviewXml(name, data, max) {
	const rows = data.rows.slice(0, max);
	const cols = data.cols.map((c) => `<dataPreview:columns><dataPreview:metadata dataPreview:name="${c.name}" dataPreview:type="${abapKind(c.type)}"`
		+ ` dataPreview:description="${esc(c.type)}" dataPreview:keyAttribute="${c.key}" dataPreview:length="${typeLen(c.type)}"/><dataPreview:dataSet>`
		+ rows.map((r) => `<dataPreview:data>${esc(r[c.name])}</dataPreview:data>`).join('') + '</dataPreview:dataSet></dataPreview:columns>').join('');
	return XML + `<dataPreview:tableData xmlns:dataPreview="http://www.sap.com/adt/dataPreview"><dataPreview:totalRows>${data.rows.length}</dataPreview:totalRows>`
		+ `<dataPreview:isHanaAnalyticalView>false</dataPreview:isHanaAnalyticalView><dataPreview:executedQueryString>SELECT * FROM ${esc(name.toUpperCase())}</dataPreview:executedQueryString>`
		+ `<dataPreview:queryExecutionTime>1</dataPreview:queryExecutionTime>${cols}</dataPreview:tableData>`;
}
function transportsXml(list) {
	return XML + '<tm:root xmlns:tm="http://www.sap.com/cts/adt/tm">' + list.map(([nr, t]) => `<tm:request tm:number="${nr}" tm:owner="${t.owner}" tm:desc="${esc(t.description)}"`
		+ ` tm:status="${t.status}" tm:type="${t.type}" tm:target="${esc(t.package || '')}" tm:lastchanged_timestamp="${t.createdAt}">`
		+ t.objects.map((k) => `<tm:abap_object tm:pgmid="R3TR" tm:type="${k.slice(0, 4)}" tm:name="${esc(k.split(':')[1])}"/>`).join('') + '</tm:request>').join('') + '</tm:root>';
}

// ---------------------------------------------------------------- ADT routes
const OBJ_RE = /^\/sap\/bc\/adt\/(oo\/classes|oo\/interfaces|programs\/programs|functions\/groups|ddic\/tables|ddic\/ddl\/sources)(?:\/([^/]+)(?:\/(fmodules)(?:\/([^/]+))?)?)?(?:\/(source\/main|includes\/\w+|objectstructure))?$/;
function adtObject(m, req, res, url, body, who) {
	const q = (n) => url.searchParams.get(n) || '';
	const coll = m[3] ? 'fmodules' : m[1], k = KINDS[coll];
	const group = m[3] ? decodeURIComponent(m[2]).toUpperCase() : '';
	const name = decodeURIComponent(m[3] ? m[4] || '' : m[2] || '').toUpperCase();
	const sub = m[5] || '';
	// creation: POST on the collection (or on a group's fmodules)
	if (!name) {
		if (req.method !== 'POST') fail(405, 'Method not allowed');
		mayDevelop(who);
		const n = attr(body, 'adtcore:name').toUpperCase();
		const fg = group && db.objects[key('FUGR/F', group)];
		if (group && !fg) fail(404, `Function group ${group} does not exist`, 'ExceptionResourceNotFound');
		const pkg = fg ? fg.package : (/<adtcore:packageRef[^>]*adtcore:name="([^"]*)"/.exec(body) || [])[1] || '';
		if (!/^[A-Z0-9_/]{1,30}$/.test(n)) fail(400, `Invalid object name "${n}"`);
		if (!/^([ZY]|\/\w+\/)/.test(n)) fail(400, `${n} is not in the customer namespace: names start with Z, Y or a registered /NAMESPACE/`);
		if (!db.packages[pkg.toUpperCase()]) fail(400, `Package ${pkg || '(none)'} does not exist`);
		if (db.objects[key(k.type, n)]) fail(409, `${k.label} ${n} already exists`, 'ExceptionResourceAlreadyExists');
		const o = { type: k.type, name: n, package: pkg.toUpperCase(), description: attr(body, 'adtcore:description'), active: null,
			inactive: { main: k.template(n.toLowerCase()) }, createdBy: who.u.user, createdAt: now(), changedBy: who.u.user, changedAt: now(), lock: null };
		if (group) o.group = group;
		if (k.type === 'TABL/DT') o.rows = [];
		const tr = transportFor(o, q('corrNr'), who);
		db.objects[key(k.type, n)] = o;
		save();
		log(`created ${k.type} ${n} in ${o.package}` + (tr ? ' on ' + tr : ''));
		res.setHeader('Location', uriOf(o));
		return [201, metaXml(o), 'application/xml'];
	}
	const o = db.objects[key(k.type, name)];
	if (!o || (group && o.group !== group)) fail(404, `${k.label} ${name} does not exist`, 'ExceptionResourceNotFound');
	const action = q('_action');
	if (req.method === 'POST' && action === 'LOCK') {
		mayDevelop(who);
		if (o.lock && o.lock.user !== who.u.user) fail(403, `${k.label} ${name} is currently locked by user ${o.lock.user}`, 'ExceptionResourceLocked');
		o.lock = o.lock || { handle: crypto.randomBytes(12).toString('hex').toUpperCase(), user: who.u.user };
		save();
		const held = openTransports().find(([, t]) => t.objects.includes(key(o.type, o.name)));
		return [200, asx(`<LOCK_HANDLE>${o.lock.handle}</LOCK_HANDLE><CORRNR>${held ? held[0] : ''}</CORRNR><CORRUSER>${held ? held[1].owner : ''}</CORRUSER>`
			+ `<CORRTEXT>${held ? esc(held[1].description) : ''}</CORRTEXT><IS_LOCAL>${isLocalPackage(o.package) ? 'X' : ''}</IS_LOCAL><IS_LINK_UP/><MODIFICATION_SUPPORT>NoModification</MODIFICATION_SUPPORT>`), 'application/vnd.sap.as+xml'];
	}
	if (req.method === 'POST' && action === 'UNLOCK') {
		if (o.lock && o.lock.handle !== q('lockHandle')) fail(423, `Invalid lock handle for ${name}`, 'ExceptionInvalidLockHandle');
		o.lock = null;
		save();
		return [200, '', 'text/plain'];
	}
	const needLock = () => {
		mayDevelop(who);
		if (!o.lock || o.lock.handle !== q('lockHandle') || o.lock.user !== who.u.user) fail(423, `${k.label} ${name} is not locked (invalid lock handle)`, 'ExceptionResourceNotLocked');
	};
	if (req.method === 'DELETE' && !sub) {
		needLock();
		transportFor(o, q('corrNr'), who);
		for (const [kk, x] of Object.entries(db.objects)) if (x === o || (o.type === 'FUGR/F' && x.group === o.name)) delete db.objects[kk];
		save();
		log(`deleted ${o.type} ${o.name}`);
		return [200, '', 'text/plain'];
	}
	if (req.method === 'GET' && !sub) return [200, metaXml(o), 'application/xml'];
	if (req.method === 'GET' && sub === 'objectstructure') return [200, structureXml(o), 'application/xml'];
	const include = sub.startsWith('includes/') ? sub.slice(9) : 'main';
	if (include !== 'main' && (o.type !== 'CLAS/OC' || !['definitions', 'implementations', 'macros', 'testclasses'].includes(include))) fail(404, `Include ${include} does not exist`, 'ExceptionResourceNotFound');
	if (req.method === 'GET' && sub) {
		const v = q('version'), s = source(o, include, v || undefined);
		if (s == null) fail(404, `${k.label} ${name} has no ${v} version`, 'ExceptionResourceNotFound');
		return [200, s, 'text/plain; charset=utf-8'];
	}
	if (req.method === 'PUT' && sub) {
		needLock();
		const tr = transportFor(o, q('corrNr'), who);
		o.inactive = Object.assign({}, o.active, o.inactive, { [include]: body });
		o.changedBy = who.u.user;
		o.changedAt = now();
		save();
		log(`wrote ${o.type} ${o.name} ${include} (${body.split('\n').length} lines)` + (tr ? ' on ' + tr : ''));
		return [200, '', 'text/plain'];
	}
	fail(405, 'Method not allowed');
}
function activate(body, who) {
	mayDevelop(who);
	const msgs = [];
	for (const m of body.matchAll(/<adtcore:objectReference\b[^>]*>/g)) {
		const o = objByUri(attr(m[0], 'adtcore:uri'));
		if (!o) { msgs.push({ obj: attr(m[0], 'adtcore:name'), type: 'E', line: 0, href: attr(m[0], 'adtcore:uri'), text: `Object ${attr(m[0], 'adtcore:name')} does not exist` }); continue; }
		if (!o.inactive) continue;
		const errs = Object.keys(o.inactive).flatMap((inc) => check(o, inc, o.inactive[inc]).map((e) => Object.assign(e, {
			obj: o.name, href: uriOf(o) + (inc === 'main' ? '/source/main' : '/includes/' + inc) + '#start=' + e.line + ',0' })));
		if (errs.length) { msgs.push(...errs); continue; }
		o.active = o.inactive;
		o.inactive = null;
		log(`activated ${o.type} ${o.name}`);
	}
	save();
	return [200, msgsXml(msgs), 'application/xml'];
}
function checkRun(body) {
	const reports = [...body.matchAll(/<chkrun:checkObject\b[^>]*>/g)].map((m) => {
		const u = attr(m[0], 'adtcore:uri'), o = objByUri(u);
		const list = o ? check(o) : [{ line: 0, type: 'E', text: `Object ${u} does not exist` }];
		return `<chkrun:checkReport chkrun:reporter="abapCheckRun" chkrun:triggeringUri="${esc(u)}" chkrun:status="processed" chkrun:statusText="${esc((o ? o.name : u) + ' was checked')}"><chkrun:checkMessageList>`
			+ list.map((e) => `<chkrun:checkMessage chkrun:uri="${esc(u)}/source/main#start=${e.line},0" chkrun:type="${e.type}" chkrun:shortText="${esc(e.text)}"/>`).join('')
			+ '</chkrun:checkMessageList></chkrun:checkReport>';
	});
	return [200, XML + '<chkrun:checkRunReports xmlns:chkrun="http://www.sap.com/adt/checkrun" ' + ADTCORE + '>' + reports.join('') + '</chkrun:checkRunReports>', 'application/xml'];
}
function quickSearch(url) {
	const q = (url.searchParams.get('query') || '*').toUpperCase();
	const re = new RegExp('^' + (q.includes('*') ? q : q + '*').replace(/[.+?^${}()[\]\\]/g, '\\$&').replace(/\*/g, '.*') + '$');
	const type = (url.searchParams.get('objectType') || '').toUpperCase();
	const max = Number(url.searchParams.get('maxResults') || 100);
	const pk = Object.entries(db.packages).map(([n, p]) => ({ type: 'DEVC/K', name: n, package: p.parent || n, description: p.description }));
	const hits = [...Object.values(db.objects), ...pk].filter((o) => re.test(o.name) && (!type || o.type === type || o.type.startsWith(type + '/'))).slice(0, max);
	const ref = (o) => o.type === 'DEVC/K' ? refXml(o).replace(/adtcore:uri="[^"]*"/, `adtcore:uri="/sap/bc/adt/packages/${encodeURIComponent(o.name.toLowerCase())}"`) : refXml(o);
	return [200, XML + `<adtcore:objectReferences ${ADTCORE}>` + hits.map(ref).join('') + '</adtcore:objectReferences>', 'application/xml'];
}
function nodeStructure(url) {
	const pkg = (url.searchParams.get('parent_name') || '').toUpperCase();
	if (!db.packages[pkg]) fail(404, `Package ${pkg} does not exist`, 'ExceptionResourceNotFound');
	const node = (type, name, uri, d) => `<SEU_ADT_REPOSITORY_OBJ_NODE><OBJECT_TYPE>${type}</OBJECT_TYPE><OBJECT_NAME>${esc(name)}</OBJECT_NAME><TECH_NAME>${esc(name)}</TECH_NAME>`
		+ `<OBJECT_URI>${uri}</OBJECT_URI><OBJECT_VIT_URI>${uri}</OBJECT_VIT_URI><EXPANDABLE>X</EXPANDABLE><DESCRIPTION>${esc(d)}</DESCRIPTION></SEU_ADT_REPOSITORY_OBJ_NODE>`;
	const subs = Object.entries(db.packages).filter(([, p]) => p.parent === pkg).map(([n, p]) => node('DEVC/K', n, '/sap/bc/adt/packages/' + encodeURIComponent(n.toLowerCase()), p.description));
	const objs = Object.values(db.objects).filter((o) => o.package === pkg && o.type !== 'FUGR/FF').map((o) => node(o.type, o.name, uriOf(o), o.description));
	return [200, asx('<TREE_CONTENT>' + subs.join('') + objs.join('') + '</TREE_CONTENT><CATEGORIES/><OBJECT_TYPES/>'), 'application/vnd.sap.as+xml'];
}
function createTransport(body, who) {
	mayDevelop(who);
	const pkg = tag(body, 'DEVCLASS').toUpperCase(), text = tag(body, 'REQUEST_TEXT');
	if (!text) fail(400, 'REQUEST_TEXT (description) is required');
	if (pkg && !db.packages[pkg]) fail(400, `Package ${pkg} does not exist`);
	if (pkg && isLocalPackage(pkg)) fail(400, `Package ${pkg} is local: its objects are not transported`);
	const nr = SID + 'K' + db.nextTransport++;
	db.transports[nr] = { description: text, owner: who.u.user, status: 'D', type: /^W|customizing/i.test(tag(body, 'TYPE')) ? 'W' : 'K', package: pkg, createdAt: now(), objects: [] };
	const ref = objByUri(tag(body, 'REF'));
	if (ref && !isLocalPackage(ref.package)) transportFor(ref, nr, who);
	save();
	log(`created transport ${nr} "${text}"`);
	return [200, '/com.sap.cts/object_record/' + nr, 'text/plain'];
}

// ---------------------------------------------------------------- OData (catalog, $metadata, entity sets)
const EDM = (t) => /clnt|char|numc|cuky|unit|lang|string/.test(t) ? `Type="Edm.String" MaxLength="${typeLen(t)}"` : /dats/.test(t) ? 'Type="Edm.DateTime" Precision="0"'
	: /int8/.test(t) ? 'Type="Edm.Int64"' : /int/.test(t) ? 'Type="Edm.Int32"' : /fltp/.test(t) ? 'Type="Edm.Double"'
	: /curr|dec|quan/.test(t) ? `Type="Edm.Decimal" Precision="${typeLen(t)}" Scale="${(/,\s*(\d+)/.exec(t) || [0, 0])[1]}"` : 'Type="Edm.String"';
const odataCols = (data) => data.cols.filter((c) => c.type !== 'abap.clnt');
function odataValue(c, v) {
	if (/dats/.test(c.type) && /^\d{8}$/.test(v)) return `/Date(${Date.UTC(+v.slice(0, 4), +v.slice(4, 6) - 1, +v.slice(6, 8))})/`;
	return /curr|dec|quan/.test(c.type) ? String(v) : v;
}
function atomFeed(base, title, entries) {
	return XML + `<feed xmlns="http://www.w3.org/2005/Atom" xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata" xmlns:d="http://schemas.microsoft.com/ado/2007/08/dataservices" xml:base="${esc(base)}">`
		+ `<id>${esc(base + title)}</id><title type="text">${esc(title)}</title><updated>${now()}</updated>` + entries.map((e) => `<entry><id>${esc(e.id)}</id><title type="text">${esc(e.title)}</title>`
		+ `<updated>${now()}</updated><content type="application/xml"><m:properties>` + Object.entries(e.props).map(([k, v]) => `<d:${k}>${esc(v)}</d:${k}>`).join('')
		+ '</m:properties></content></entry>').join('') + '</feed>';
}
function odata(req, res, url, who) {
	const json = url.searchParams.get('$format') === 'json' || /application\/json/.test(req.headers.accept || '');
	const base = `http://${req.headers.host}`;
	const p = decodeURIComponent(url.pathname);
	const out = (obj, xml) => (json ? [200, JSON.stringify({ d: obj }), 'application/json'] : [200, xml, 'application/atom+xml']);
	if (/^\/sap\/opu\/odata\/IWFND\/CATALOGSERVICE;v=2\/ServiceCollection$/i.test(p)) {
		const list = Object.entries(db.services).map(([n, s]) => ({ ID: `${n}_${String(s.version).padStart(4, '0')}`, TechnicalServiceName: n, TechnicalServiceVersion: s.version,
			Title: s.title, Description: s.description, Author: 'DEVELOPER', ServiceUrl: `${base}/sap/opu/odata/sap/${n}/`, IsSapService: false, MetadataUrl: `${base}/sap/opu/odata/sap/${n}/$metadata` }));
		return out({ results: list.map((s) => Object.assign({ __metadata: { id: `${base}${p}('${s.ID}')`, type: 'CATALOGSERVICE.Service' } }, s)) },
			atomFeed(base + '/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/', 'ServiceCollection', list.map((s) => ({ id: `${base}${p}('${s.ID}')`, title: s.ID, props: s }))));
	}
	const m = /^\/sap\/opu\/odata\/sap\/([\w/]+?)\/?(\$metadata|[A-Za-z]\w*)?$/.exec(p);
	const name = m && m[1].toUpperCase(), srv = m && db.services[name];
	if (!srv) fail(404, `No service found for namespace '', name '${name}', version '0001'`, 'ResourceNotFound');
	const sets = Object.entries(srv.entitySets).map(([set, e]) => Object.assign({ set, data: entityData(e.source, who.client) }, e));
	if (m[2] === '$metadata') {
		const types = sets.map((s) => `<EntityType Name="${s.entityType}"><Key>` + odataCols(s.data).filter((c) => c.key).map((c) => `<PropertyRef Name="${c.name}"/>`).join('')
			+ '</Key>' + odataCols(s.data).map((c) => `<Property Name="${c.name}" ${EDM(c.type)} Nullable="${!c.key}" sap:label="${c.name}"/>`).join('') + '</EntityType>');
		return [200, XML + '<edmx:Edmx Version="1.0" xmlns:edmx="http://schemas.microsoft.com/ado/2007/06/edmx" xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata" xmlns:sap="http://www.sap.com/Protocols/SAPData">'
			+ `<edmx:DataServices m:DataServiceVersion="2.0"><Schema Namespace="${name}" xml:lang="en" xmlns="http://schemas.microsoft.com/ado/2008/09/edm">${types.join('')}`
			+ `<EntityContainer Name="${name}_Entities" m:IsDefaultEntityContainer="true">` + sets.map((s) => `<EntitySet Name="${s.set}" EntityType="${name}.${s.entityType}"/>`).join('')
			+ '</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>', 'application/xml'];
	}
	if (!m[2]) {
		return json ? [200, JSON.stringify({ d: { EntitySets: sets.map((s) => s.set) } }), 'application/json']
			: [200, XML + `<app:service xmlns:app="http://www.w3.org/2007/app" xmlns:atom="http://www.w3.org/2005/Atom" xml:base="${base}/sap/opu/odata/sap/${name}/"><app:workspace><atom:title>Data</atom:title>`
				+ sets.map((s) => `<app:collection href="${s.set}"><atom:title>${s.set}</atom:title></app:collection>`).join('') + '</app:workspace></app:service>', 'application/atomsvc+xml'];
	}
	const s = sets.find((x) => x.set === m[2]);
	if (!s) fail(404, `Resource not found for segment '${m[2]}'`, 'ResourceNotFound');
	const skip = Number(url.searchParams.get('$skip') || 0), top = Number(url.searchParams.get('$top') || 1000);
	const cols = odataCols(s.data);
	const rows = s.data.rows.slice(skip, skip + top).map((r) => {
		const id = `${base}/sap/opu/odata/sap/${name}/${s.set}(` + cols.filter((c) => c.key).map((c) => `${c.name}='${r[c.name]}'`).join(',') + ')';
		return { id, props: Object.fromEntries(cols.map((c) => [c.name, odataValue(c, r[c.name])])) };
	});
	return out({ results: rows.map((r) => Object.assign({ __metadata: { id: r.id, uri: r.id, type: `${name}.${s.entityType}` } }, r.props)) },
		atomFeed(`${base}/sap/opu/odata/sap/${name}/`, s.set, rows.map((r) => ({ id: r.id, title: s.set, props: r.props }))));
}

// ---------------------------------------------------------------- dispatch
function route(req, res, url, body) {
	const p = url.pathname;
	if (!p.startsWith('/sap/')) fail(404, 'Not found', 'ExceptionResourceNotFound');
	const who = logon(req, url);
	const write = !['GET', 'HEAD', 'OPTIONS'].includes(req.method);
	csrf(req, res, who, write);
	res.setHeader('Set-Cookie', `sap-usercontext=sap-client=${who.client}; path=/`);
	if (p.startsWith('/sap/opu/odata/')) return odata(req, res, url, who);
	if (p === '/sap/bc/adt/core/http/reentranceticket') {
		const target = url.searchParams.get('redirect-url') || '';
		let t;
		try { t = new URL(target); } catch (e) { fail(400, 'redirect-url is missing or not a URL'); }
		if (!['localhost', '127.0.0.1', '[::1]'].includes(t.hostname)) fail(400, 'redirect-url must point to this machine (localhost)');
		const ticket = crypto.randomBytes(33).toString('base64');
		tickets.set(ticket, { user: who.u.user, client: who.client, until: Date.now() + settings.ticketMinutes * 60000 });
		t.searchParams.set('reentrance-ticket', ticket);
		res.setHeader('Location', t.toString());
		log(`reentrance ticket for ${who.u.user}/${who.client} -> ${t.origin}${t.pathname}`);
		return [302, '', 'text/plain'];
	}
	if (p === '/sap/bc/adt/core/http/systeminformation' || p === '/sap/bc/adt/system/information') {
		return [200, JSON.stringify({ systemID: SID, client: who.client, userName: who.u.user, userFullName: who.u.name, language: 'EN', release: settings.system.release,
			sapRelease: settings.system.release, clientDescription: settings.system.clients[who.client] }), 'application/json'];
	}
	if (p === '/sap/bc/adt/discovery' || p === '/sap/bc/adt/core/discovery') {
		return [200, XML + '<app:service xmlns:app="http://www.w3.org/2007/app" xmlns:atom="http://www.w3.org/2005/Atom"><app:workspace><atom:title>ABAP Development</atom:title>'
			+ Object.keys(KINDS).filter((k) => k !== 'fmodules').map((k) => `<app:collection href="/sap/bc/adt/${k}"><atom:title>${KINDS[k].label}</atom:title></app:collection>`).join('')
			+ '</app:workspace></app:service>', 'application/atomsvc+xml'];
	}
	const m = OBJ_RE.exec(p);
	if (m) return adtObject(m, req, res, url, body, who);
	if (p === '/sap/bc/adt/activation' && req.method === 'POST') return activate(body, who);
	if (p === '/sap/bc/adt/checkruns' && req.method === 'POST') return checkRun(body);
	if (p === '/sap/bc/adt/repository/informationsystem/search' && req.method === 'GET') return quickSearch(url);
	if (p === '/sap/bc/adt/repository/nodestructure' && req.method === 'POST') return nodeStructure(url);
	if (p === '/sap/bc/adt/datapreview/ddic' && req.method === 'POST') {
		const n = url.searchParams.get('ddicEntityName') || '';
		return [200, dataPreviewXml(n, entityData(n, who.client), Number(url.searchParams.get('rowNumber') ?? 100)), 'application/xml'];
	}
	if (p === '/sap/bc/adt/cts/transportrequests' && req.method === 'GET') {
		const status = url.searchParams.get('status') || 'D', user = (url.searchParams.get('user') || who.u.user).toUpperCase();
		return [200, transportsXml(Object.entries(db.transports).filter(([, t]) => (user === '*' || t.owner === user) && (status === '*' || t.status === status))), 'application/xml'];
	}
	if (p === '/sap/bc/adt/cts/transports' && req.method === 'POST') return createTransport(body, who);
	fail(404, `No resource for ${req.method} ${p}`, 'ExceptionResourceNotFound');
}

const server = http.createServer((req, res) => {
	const chunks = [];
	req.on('data', (c) => chunks.push(c));
	req.on('end', () => {
		const url = new URL(req.url, 'http://localhost');
		let status, body, type;
		try {
			[status, body, type] = route(req, res, url, Buffer.concat(chunks).toString('utf8'));
		} catch (e) {
			if (!(e instanceof AdtError)) { console.error(e); e = new AdtError(500, 'Internal error: ' + e.message); }
			for (const [h, v] of Object.entries(e.headers || {})) res.setHeader(h, v);
			[status, body, type] = [e.status, excXml(e), 'application/xml'];
		}
		if (status >= 400) log(`${req.method} ${url.pathname} -> ${status}`);
		res.writeHead(status, { 'Content-Type': type });
		res.end(req.method === 'HEAD' ? undefined : body);
	});
});
server.listen(PORT, '127.0.0.1', () => console.log('listening 127.0.0.1:' + server.address().port));
