#!/usr/bin/env node
// Stand-in for the plug-in's backend service (cyvovio.backendUrl) and for the model behind it
// (a Messages-API compatible /v1/messages). The real service cannot be had here; this one does
// the work on what it is sent: its model computes the reply from the request, chats are kept as
// they pass, usage is added up against the monthly cap from settings.json, a key's seat is held
// by the first machine that asks, and the sign-up code it would e-mail is printed to its log.
// Licence answers (/v1/me, /api/plugin/claim-seat, /api/user/litellm-key) always refuse.
//
// Start: node stubs/backend/server.js [--port N] [--settings FILE] [--data FILE]
//   --port (or env PORT; 0 picks a free port), default 8787. Prints "listening 127.0.0.1:PORT".
//   --settings, default settings.json beside this file. --data keeps the state in a JSON file.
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
const PORT = Number(opt('port', 'PORT') ?? 8787);
const SETTINGS_FILE = opt('settings', 'BACKEND_SETTINGS') || path.join(__dirname, 'settings.json');
const DATA_FILE = opt('data', 'BACKEND_DATA');
const settings = JSON.parse(fs.readFileSync(SETTINGS_FILE, 'utf8'));

// ---------------------------------------------------------------- state
// registered: key -> {user_id,email,org_id,org_name}; usage: key -> {month,tokens};
// seats: key -> {machine_id,hostname,since}; chats: id -> chat; pending: email -> sign-up code
let state = { registered: {}, usage: {}, seats: {}, chats: {}, bugReports: [], pending: {}, seq: 0 };
if (DATA_FILE && fs.existsSync(DATA_FILE)) state = Object.assign(state, JSON.parse(fs.readFileSync(DATA_FILE, 'utf8')));
function save() {
	if (DATA_FILE) fs.writeFileSync(DATA_FILE, JSON.stringify(state, null, 1));
}
function log(...a) {
	console.log(new Date().toISOString(), ...a);
}
const hex = (n) => crypto.randomBytes(n).toString('hex');
const now = () => new Date().toISOString();
const month = () => now().slice(0, 7);
const tokens = (chars) => Math.max(1, Math.ceil(chars / 4));
const clip = (s, n) => (s.length > n ? s.slice(0, n) + '…' : s);

// ---------------------------------------------------------------- keys, usage, seats
function keyOf(req) {
	const auth = req.headers['authorization'] || '';
	return req.headers['x-api-key'] || (auth.startsWith('Bearer ') ? auth.slice(7).trim() : '');
}
function account(key) {
	if (!key) return null;
	const k = (settings.keys || []).find((e) => e.key === key);
	if (k) return { user_id: k.user_id, email: k.email, org_id: settings.org.org_id, org_name: settings.org.org_name };
	return state.registered[key] || null;
}
function monthUsage(key) {
	let u = state.usage[key];
	if (!u || u.month !== month()) u = state.usage[key] = { month: month(), tokens: 0 };
	return u;
}
const cap = () => Number(settings.monthly_token_cap) || 0;
const overCap = (key) => cap() > 0 && monthUsage(key).tokens >= cap();

// ---------------------------------------------------------------- the model
function blocks(content) {
	if (typeof content === 'string') return [{ type: 'text', text: content }];
	return Array.isArray(content) ? content : [];
}
function textOf(content) {
	return blocks(content).filter((b) => b.type === 'text').map((b) => b.text).join('\n');
}
// Computes the assistant turn for a Messages request: {content, stop_reason}.
function think(body) {
	const msgs = body.messages;
	const last = msgs[msgs.length - 1] || {};
	const lastBlocks = last.role === 'user' ? blocks(last.content) : [];
	const results = lastBlocks.filter((b) => b.type === 'tool_result');
	if (results.length) {
		const names = {};
		for (const m of msgs) {
			if (m.role === 'assistant') for (const b of blocks(m.content)) if (b.type === 'tool_use') names[b.id] = b.name;
		}
		const text = results.map((r) => {
			const out = typeof r.content === 'string' ? r.content : textOf(r.content);
			return 'Tool ' + (names[r.tool_use_id] || r.tool_use_id) + (r.is_error ? ' failed: ' : ' returned: ') + clip(out, 2000);
		}).join('\n');
		return cut({ content: [{ type: 'text', text }], stop_reason: 'end_turn' }, body.max_tokens);
	}
	const asked = lastBlocks.filter((b) => b.type === 'text').map((b) => b.text).join('\n');
	const toolNames = new Set((body.tools || []).map((t) => t.name));
	const uses = [];
	for (const line of asked.split('\n')) {
		const m = /^\s*\/tool\s+(\S+)\s*(.*)$/.exec(line);
		if (!m || !toolNames.has(m[1])) continue;
		let input;
		try {
			input = m[2].trim() ? JSON.parse(m[2]) : {};
		} catch (e) {
			continue;
		}
		if (input && typeof input === 'object' && !Array.isArray(input)) {
			uses.push({ type: 'tool_use', id: 'toolu_' + hex(12), name: m[1], input });
		}
	}
	if (uses.length) return { content: uses, stop_reason: 'tool_use' };
	const q = asked.trim();
	const words = q ? q.split(/\s+/).length : 0;
	const text = 'You asked: "' + clip(q, 400) + '" (' + words + (words === 1 ? ' word, ' : ' words, ') + q.length + ' characters).';
	return cut({ content: [{ type: 'text', text }], stop_reason: 'end_turn' }, body.max_tokens);
}
// A text longer than max_tokens (chars/4) is cut and stops with max_tokens.
function cut(turn, maxTokens) {
	const t = turn.content[0];
	if (maxTokens > 0 && t.text.length > maxTokens * 4) {
		t.text = t.text.slice(0, maxTokens * 4);
		turn.stop_reason = 'max_tokens';
	}
	return turn;
}
function outputChars(content) {
	return content.reduce((n, b) => n + (b.type === 'text' ? b.text.length : JSON.stringify(b.input).length), 0);
}

// ---------------------------------------------------------------- chats
function flatten(messages) {
	const out = [];
	for (const m of messages) {
		const parts = blocks(m.content).map((b) =>
			b.type === 'text' ? b.text : b.type === 'tool_use' ? '[tool: ' + b.name + ']' : '').filter((s) => s);
		if (parts.length) out.push({ role: m.role, content: parts.join('\n') });
	}
	return out;
}
// One chat per conversation, keyed by the key and its first user message.
function recordChat(key, model, messages) {
	const first = messages.find((m) => m.role === 'user');
	if (!first) return;
	const id = 'chat_' + crypto.createHash('sha1').update(key + '\n' + first.content).digest('hex').slice(0, 16);
	let chat = state.chats[id];
	if (!chat) {
		const line = first.content.trim().split('\n')[0];
		chat = state.chats[id] = { id, key, title: clip(line, 50), project_name: '', model, created_at: now(), updated_at: now(), messages: [] };
	}
	const kept = chat.messages;
	chat.messages = messages.map((m, i) =>
		kept[i] && kept[i].role === m.role && kept[i].content === m.content
			? kept[i] : { id: 'msg_' + hex(8), role: m.role, content: m.content, created_at: now() });
	chat.model = model;
	chat.updated_at = now();
	save();
}
const chatRow = (c) => ({ id: c.id, title: c.title, project_name: c.project_name, model: c.model, created_at: c.created_at,
	updated_at: c.updated_at, message_count: c.messages.length, first_message: c.messages.length ? clip(c.messages[0].content, 200) : '' });

// ---------------------------------------------------------------- http helpers
function send(res, status, obj, headers) {
	const body = obj === undefined ? '' : JSON.stringify(obj);
	res.writeHead(status, Object.assign({ 'Content-Type': 'application/json; charset=utf-8' }, headers));
	res.end(body);
}
const apiError = (res, status, type, message) => send(res, status, { type: 'error', error: { type, message } });
function readBody(req) {
	return new Promise((resolve, reject) => {
		const parts = [];
		req.on('data', (c) => parts.push(c));
		req.on('end', () => resolve(Buffer.concat(parts).toString('utf8')));
		req.on('error', reject);
	});
}
function parseJson(raw) {
	try {
		const v = JSON.parse(raw);
		return v && typeof v === 'object' && !Array.isArray(v) ? v : null;
	} catch (e) {
		return null;
	}
}
const sleep = (ms) => new Promise((r) => setTimeout(r, ms));

// ---------------------------------------------------------------- /v1/messages
async function messages(req, res, raw) {
	const key = keyOf(req);
	if (!account(key)) return apiError(res, 401, 'authentication_error', 'invalid x-api-key');
	const body = parseJson(raw);
	if (!body || !Array.isArray(body.messages) || !body.messages.length) {
		return apiError(res, 400, 'invalid_request_error', 'messages: at least one message is required');
	}
	if (overCap(key)) return apiError(res, 402, 'billing_error', 'monthly token cap of ' + cap() + ' reached');
	const model = body.model || settings.org.model;
	const turn = think(body);
	const usage = { input_tokens: tokens(raw.length), output_tokens: tokens(outputChars(turn.content)),
		cache_creation_input_tokens: 0, cache_read_input_tokens: 0 };
	const msg = { id: 'msg_' + hex(12), type: 'message', role: 'assistant', model, content: turn.content,
		stop_reason: turn.stop_reason, stop_sequence: null, usage };
	recordChat(key, model, flatten(body.messages.concat([msg])));
	log('POST /v1/messages', model, 'stream=' + !!body.stream, turn.stop_reason, 'in=' + usage.input_tokens, 'out=' + usage.output_tokens);
	if (!body.stream) return send(res, 200, msg);

	res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache', Connection: 'keep-alive' });
	const delay = Number(settings.stream_delay_ms) || 0;
	const ev = async (type, data) => {
		if (res.destroyed) return;
		res.write('event: ' + type + '\ndata: ' + JSON.stringify(Object.assign({ type }, data)) + '\n\n');
		if (delay) await sleep(delay);
	};
	await ev('message_start', { message: Object.assign({}, msg, { content: [], stop_reason: null,
		usage: Object.assign({}, usage, { output_tokens: 1 }) }) });
	for (let index = 0; index < turn.content.length; index++) {
		const b = turn.content[index];
		if (b.type === 'text') {
			await ev('content_block_start', { index, content_block: { type: 'text', text: '' } });
			for (const piece of b.text.match(/\S+\s*|\s+/g) || []) {
				await ev('content_block_delta', { index, delta: { type: 'text_delta', text: piece } });
			}
		} else {
			await ev('content_block_start', { index, content_block: { type: 'tool_use', id: b.id, name: b.name, input: {} } });
			const json = JSON.stringify(b.input);
			for (let i = 0; i < json.length; i += 24) {
				await ev('content_block_delta', { index, delta: { type: 'input_json_delta', partial_json: json.slice(i, i + 24) } });
			}
		}
		await ev('content_block_stop', { index });
	}
	// As the Messages API's, the delta's usage carries only the output count; message_start had the input counts.
	await ev('message_delta', { delta: { stop_reason: turn.stop_reason, stop_sequence: null }, usage: { output_tokens: usage.output_tokens } });
	await ev('message_stop', {});
	res.end();
}

// ---------------------------------------------------------------- /api/chat (ori_ keys)
function chat(req, res, raw) {
	const key = keyOf(req);
	if (!account(key)) return send(res, 401, { error: 'Invalid API key' });
	const body = parseJson(raw);
	if (!body || typeof body.prompt !== 'string' || !body.prompt.trim()) return send(res, 400, { error: 'prompt is required' });
	if (overCap(key)) return send(res, 402, { error: 'Insufficient credits', creditsRemaining: 0 });
	const model = body.model || settings.org.model;
	const turn = think({ messages: [{ role: 'user', content: body.prompt }], tools: [] });
	const text = turn.content[0].text;
	const used = tokens(raw.length) + tokens(text.length);
	const u = monthUsage(key);
	u.tokens += used;
	recordChat(key, model, [{ role: 'user', content: body.prompt }, { role: 'assistant', content: text }]);
	log('POST /api/chat', model, 'credits used=' + used, 'month=' + u.tokens);
	send(res, 200, { stop_reason: turn.stop_reason, creditsUsed: used, creditsRemaining: Math.max(0, cap() - u.tokens), model, response: text });
}

// ---------------------------------------------------------------- /api/plugin/config and seats
function pluginConfig(req, res) {
	const key = keyOf(req);
	const acc = account(key);
	if (!acc) return send(res, 401, { error: 'Invalid API key' });
	const machine = req.headers['x-machine-id'];
	const host = req.headers['x-station-hostname'] || '';
	if (machine) {
		const seat = state.seats[key];
		if (!seat) {
			state.seats[key] = { machine_id: machine, hostname: host, since: now() };
			log('seat of', key.slice(0, 8) + '… taken by', host || machine);
			save();
		} else if (seat.machine_id !== machine) {
			log('seat conflict for', key.slice(0, 8) + '…: held by', seat.hostname, 'asked by', host || machine);
			return send(res, 409, { error: 'SEAT_CLAIMED_ELSEWHERE', hostname: seat.hostname, since: seat.since });
		} else if (host && seat.hostname !== host) {
			seat.hostname = host;
			save();
		}
	}
	const org = settings.org;
	// Top-level fields first: the plug-in's parser takes the first "key": it meets.
	const cfg = { user_id: acc.user_id, email: acc.email, org_id: acc.org_id, org_name: acc.org_name,
		org_plan: org.org_plan, org_billing_mode: org.org_billing_mode, settings_locked: !!org.settings_locked, model: org.model };
	for (const [k, v] of Object.entries(org)) if (!(k in cfg) && (typeof v !== 'object' || v === null)) cfg[k] = v;
	for (const [k, v] of Object.entries(org)) if (!(k in cfg) && v && typeof v === 'object') cfg[k] = v;
	send(res, 200, cfg);
}

// ---------------------------------------------------------------- usage reports
async function usageReport(req, res, raw) {
	const key = keyOf(req);
	if (!account(key)) return send(res, 401, { error: 'Invalid API key' });
	const b = parseJson(raw);
	if (!b) return send(res, 400, { error: 'JSON body required' });
	const n = (v) => (Number.isFinite(v) && v > 0 ? v : 0);
	const turn = n(b.input_tokens) + n(b.output_tokens) + n(b.cache_read_tokens) + n(b.cache_write_tokens)
		+ n(b.cache_read_input_tokens) + n(b.cache_creation_input_tokens);
	const u = monthUsage(key);
	u.tokens += turn;
	save();
	log('POST', req.url, 'turn=' + turn, 'month=' + u.tokens + '/' + cap());
	if (cap() > 0 && u.tokens > cap()) {
		return send(res, 402, { error: 'monthly token cap reached', month: u.month, used_tokens: u.tokens, cap_tokens: cap() });
	}
	send(res, 200, { ok: true, month: u.month, used_tokens: u.tokens, cap_tokens: cap() });
}

// ---------------------------------------------------------------- chat history
function chats(req, res, url) {
	const key = keyOf(req);
	if (!account(key)) return send(res, 401, { error: 'Invalid API key' });
	const mine = Object.values(state.chats).filter((c) => c.key === key);
	const p = url.pathname;
	if (p === '/api/chats' && req.method === 'GET') {
		const limit = Math.max(0, parseInt(url.searchParams.get('limit') || '20', 10) || 0);
		const offset = Math.max(0, parseInt(url.searchParams.get('offset') || '0', 10) || 0);
		const rows = mine.sort((a, b) => b.updated_at.localeCompare(a.updated_at)).slice(offset, offset + limit);
		return send(res, 200, { chats: rows.map(chatRow), total: mine.length });
	}
	if (p === '/api/chats/search/messages' && req.method === 'GET') {
		const q = (url.searchParams.get('q') || '').toLowerCase();
		const results = [];
		for (const c of mine) {
			const hits = q ? c.messages.filter((m) => m.content.toLowerCase().includes(q)) : [];
			if (hits.length || (q && c.title.toLowerCase().includes(q))) {
				results.push({ chat_id: c.id, chat_title: c.title, project_name: c.project_name,
					matches: hits.map((m) => ({ message_id: m.id, role: m.role, content: m.content, created_at: m.created_at })) });
			}
		}
		return send(res, 200, { results });
	}
	const id = decodeURIComponent(p.slice('/api/chats/'.length));
	const c = state.chats[id];
	if (!c || c.key !== key || id.includes('/')) return send(res, 404, { error: 'chat not found' });
	if (req.method === 'GET') {
		const { id: cid, title, project_name, model, created_at, updated_at } = c;
		return send(res, 200, { chat: { id: cid, title, project_name, model, created_at, updated_at },
			messages: c.messages.map((m) => ({ id: m.id, role: m.role, content: m.content, created_at: m.created_at })) });
	}
	if (req.method === 'DELETE') {
		delete state.chats[id];
		save();
		log('chat deleted', id);
		res.writeHead(204);
		return res.end();
	}
	send(res, 405, { error: 'method not allowed' });
}

// ---------------------------------------------------------------- bug reports
function bugReport(req, res, raw) {
	const key = keyOf(req);
	if (key && !account(key)) return send(res, 401, { error: 'Invalid API key' });
	const b = parseJson(raw);
	if (!b) return send(res, 400, { error: 'JSON body required' });
	if (typeof b.description !== 'string' || b.description.trim().length < 5) {
		return send(res, 400, { error: 'description of at least 5 characters is required' });
	}
	const case_code = 'BR-' + String(state.bugReports.length + 1).padStart(4, '0');
	state.bugReports.push({ case_code, received_at: now(), key: key ? key.slice(0, 8) : '',
		machine_id: req.headers['x-machine-id'] || '', hostname: req.headers['x-station-hostname'] || '', report: b });
	save();
	log('bug report', case_code, 'from', req.headers['x-station-hostname'] || '?', '-', clip(b.description.trim(), 80));
	send(res, 201, { case_code, message: 'Bug report ' + case_code + ' received. We will reply by e-mail.' });
}

// ---------------------------------------------------------------- sign-up
function signupRequest(req, res, raw) {
	const b = parseJson(raw);
	const email = b && typeof b.email === 'string' ? b.email.trim().toLowerCase() : '';
	if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) return send(res, 400, { error: 'A valid e-mail address is required' });
	const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
	const ttl = (Number(settings.signup_code_ttl_minutes) || 10) * 60000;
	state.pending[email] = { code, org_name: typeof b.org_name === 'string' ? b.org_name.trim() : '', expires: Date.now() + ttl };
	save();
	log('sign-up code for ' + email + ': ' + code);
	send(res, 200, { ok: true, message: 'Verification code sent to ' + email });
}
function signupRegister(req, res, raw) {
	const b = parseJson(raw);
	if (!b) return send(res, 400, { error: 'JSON body required' });
	const email = typeof b.email === 'string' ? b.email.trim().toLowerCase() : '';
	const p = state.pending[email];
	if (!p) return send(res, 400, { error: 'No pending verification for this e-mail; request a new code' });
	if (Date.now() > p.expires) {
		delete state.pending[email];
		save();
		return send(res, 400, { error: 'Verification code expired; request a new code' });
	}
	if (String(b.code || '').trim() !== p.code) return send(res, 400, { error: 'Invalid verification code' });
	if (!/^ori_[0-9a-f]{32}$/.test(b.ori_key || '')) return send(res, 400, { error: 'ori_key must be ori_ followed by 32 hex digits' });
	if (account(b.ori_key)) return send(res, 409, { error: 'This key is already registered' });
	const orgName = (typeof b.org_name === 'string' && b.org_name.trim()) || p.org_name || email;
	const acc = { user_id: 'user_' + hex(6), email, org_id: 'org_' + hex(6), org_name: orgName, registered_at: now() };
	state.registered[b.ori_key] = acc;
	delete state.pending[email];
	save();
	log('registered', email, 'org', orgName, 'key', b.ori_key.slice(0, 8) + '…');
	send(res, 201, { user_id: acc.user_id, org_id: acc.org_id, org_name: acc.org_name });
}

// ---------------------------------------------------------------- routing
async function route(req, res) {
	const url = new URL(req.url, 'http://127.0.0.1');
	const p = url.pathname.replace(/\/+$/, '') || '/';
	const m = req.method;
	const raw = m === 'POST' || m === 'PUT' ? await readBody(req) : '';
	if (m === 'POST' && p === '/v1/messages') return messages(req, res, raw);
	if (m === 'POST' && p === '/api/chat') return chat(req, res, raw);
	if (m === 'GET' && p === '/v1/models') {
		if (!account(keyOf(req))) return apiError(res, 401, 'authentication_error', 'invalid x-api-key');
		const data = (settings.models || []).map((x) => ({ type: 'model', id: x.id, display_name: x.name, created_at: '2025-01-01T00:00:00Z' }));
		return send(res, 200, { data, has_more: false, first_id: data.length ? data[0].id : null, last_id: data.length ? data[data.length - 1].id : null });
	}
	if (m === 'GET' && p === '/api/plugin/config') return pluginConfig(req, res);
	// Licence answers: this stand-in grants no plan, seat claim or provider key.
	if ((m === 'GET' && p === '/v1/me') || (m === 'POST' && p === '/api/plugin/claim-seat') || (m === 'GET' && p === '/api/user/litellm-key')) {
		log('refused licence request', m, p);
		return send(res, 403, { error: 'licence check refused: no licence is granted by this service' });
	}
	if (m === 'POST' && (p === '/api/usage/report' || p === '/v1/usage')) return usageReport(req, res, raw);
	if (p === '/api/chats' || p.startsWith('/api/chats/')) return chats(req, res, url);
	if (m === 'POST' && p === '/api/support/bug-report') return bugReport(req, res, raw);
	if (m === 'POST' && p === '/api/register/plugin/request') return signupRequest(req, res, raw);
	if (m === 'POST' && p === '/api/register/plugin') return signupRegister(req, res, raw);
	send(res, 404, { error: 'not found: ' + m + ' ' + p });
}

const server = http.createServer((req, res) => {
	route(req, res).catch((e) => {
		log('error', req.method, req.url, e.stack || e);
		if (!res.headersSent) send(res, 500, { error: String(e.message || e) });
		else res.end();
	});
});
server.listen(PORT, '127.0.0.1', () => {
	console.log('listening 127.0.0.1:' + server.address().port);
});
process.on('SIGTERM', () => server.close(() => process.exit(0)));
process.on('SIGINT', () => process.exit(0));
