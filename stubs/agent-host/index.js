#!/usr/bin/env node
// Stand-in for the agent sidecar that agent/ClaudeAgentHost starts (the real one cannot be had
// here). It speaks the same NDJSON protocol on stdin/stdout and runs a real agent loop: it sends
// the conversation and its tools to {baseUrl}/v1/messages (the Messages API of the backend),
// runs each tool_use the model asks for and sends the tool_result back until the model ends the
// turn. Its tools are the IDE tools the plug-in answers through ide_request/ide_response (served
// as mcp__eclipse-ide__<tool>) and the tools of the MCP server named in the start's
// mcpServerCommand (spawned here, MCP JSON-RPC over stdio, served as mcp__sap-adt__<tool>).
// Any permission mode but bypassPermissions asks permission_request before a tool that changes
// something. Sessions are kept in $AGENT_HOST_SESSION_DIR (default <tmp>/agent-host-sessions) so
// resumeSessionId finds them again; restoredContext rebuilds a conversation otherwise.
//
// Start: the plug-in starts it; point it here with the preference
//   cyvovio.agentHostPath=<repo>/stubs/agent-host/index.js   (a .js path is run with node)
// By hand: node stubs/agent-host/index.js, then write NDJSON lines (first {"type":"start",...}).
// Node.js stdlib only. Diagnostics go to stderr prefixed "[agent-host]".
'use strict';
const { spawn } = require('child_process');
const readline = require('readline');
const crypto = require('crypto');
const fs = require('fs');
const os = require('os');
const path = require('path');

const IDE = 'eclipse-ide';
const SAP = 'sap-adt';
const MAX_TOKENS = 4096;
const RECENT = 20; // text messages kept in a context snapshot
const SESSION_DIR = process.env.AGENT_HOST_SESSION_DIR || path.join(os.tmpdir(), 'agent-host-sessions');
const NO_INPUT = { type: 'object', properties: {} };
const IDE_TOOLS = [
	{ name: 'get_current_file', description: 'Returns the contents of the file open in the active Eclipse editor.', input_schema: NO_INPUT },
	{ name: 'get_selection', description: 'Returns the text selected in the active Eclipse editor.', input_schema: NO_INPUT },
	{ name: 'replace_selection', writes: true, description: 'Replaces the text selected in the active Eclipse editor with new_text.',
		input_schema: { type: 'object', properties: { new_text: { type: 'string' } }, required: ['new_text'] } },
	{ name: 'insert_at_cursor', writes: true, description: 'Inserts text at the cursor of the active Eclipse editor.',
		input_schema: { type: 'object', properties: { text: { type: 'string' } }, required: ['text'] } },
	{ name: 'get_problems', description: 'Lists the errors and warnings of the workspace, or of one project.',
		input_schema: { type: 'object', properties: { project_name: { type: 'string' } } } },
];
// USD per million tokens [input, output]; cache reads cost 0.1x and cache writes 1.25x the input price.
const PRICES = [[/opus/i, 15, 75], [/haiku/i, 1, 5], [/./, 3, 15]];

const S = {
	started: false, baseUrl: '', token: '', model: '', mode: 'default', system: '', summary: '',
	sessionId: '', messages: [], cost: 0, initSent: false, queue: [], busy: false, turn: null,
	pending: new Map(), seq: 0, mcp: null,
};

function emit(obj) {
	process.stdout.write(JSON.stringify(obj) + '\n');
}
function log(msg) {
	process.stderr.write('[agent-host] ' + msg + '\n');
}

// ---------------------------------------------------------------- conversation
// Appends content to list, merging into the last message when it has the same role.
function merge(list, role, content) {
	const blocks = typeof content === 'string' ? (content ? [{ type: 'text', text: content }] : []) : content || [];
	if (!blocks.length) return;
	const last = list[list.length - 1];
	if (last && last.role === role) last.content = last.content.concat(blocks);
	else list.push({ role, content: blocks.slice() });
}
const push = (role, content) => merge(S.messages, role, content);
const textOf = (content) => content.filter((b) => b.type === 'text').map((b) => b.text).join('\n');

// The text of the conversation as {role, content} messages (tool traffic left out).
function textMessages(messages) {
	const out = [];
	for (const m of messages) {
		const text = textOf(m.content);
		if (!text) continue;
		const last = out[out.length - 1];
		if (last && last.role === m.role) last.content += '\n' + text;
		else out.push({ role: m.role, content: text });
	}
	return out;
}
function systemPrompt() {
	return S.system + (S.summary ? (S.system ? '\n\n' : '') + '# Summary of the earlier conversation\n' + S.summary : '');
}
// A tool_use left without a tool_result (turn interrupted or failed) gets one, so the history stays valid.
function closeOpenToolUses() {
	const i = S.messages.map((m) => m.role).lastIndexOf('assistant');
	if (i < 0) return;
	const next = S.messages[i + 1];
	const done = new Set((next ? next.content : []).filter((b) => b.type === 'tool_result').map((b) => b.tool_use_id));
	for (const b of S.messages[i].content) {
		if (b.type === 'tool_use' && !done.has(b.id)) {
			push('user', [{ type: 'tool_result', tool_use_id: b.id, content: 'Interrupted by the user', is_error: true }]);
		}
	}
}

// ---------------------------------------------------------------- sessions and resume
const sessionFile = (id) => path.join(SESSION_DIR, id.replace(/[^\w.-]/g, '_') + '.json');
function saveSession() {
	try {
		fs.mkdirSync(SESSION_DIR, { recursive: true });
		fs.writeFileSync(sessionFile(S.sessionId), JSON.stringify({ summary: S.summary, messages: S.messages }));
	} catch (e) {
		log('session not saved: ' + e.message);
	}
}
function restore(start) {
	const id = start.resumeSessionId;
	if (id && fs.existsSync(sessionFile(id))) {
		const saved = JSON.parse(fs.readFileSync(sessionFile(id), 'utf8'));
		S.summary = saved.summary || '';
		S.messages = saved.messages || [];
		log('resumed session ' + id + ' (' + S.messages.length + ' messages)');
		return;
	}
	const rc = start.restoredContext || {};
	S.summary = typeof rc.summary === 'string' ? rc.summary : '';
	for (const m of Array.isArray(rc.recent) ? rc.recent : []) {
		if (m && (m.role === 'user' || m.role === 'assistant')) push(m.role, m.content);
	}
	while (S.messages.length && S.messages[0].role !== 'user') S.messages.shift();
	if (id || S.summary || S.messages.length) {
		log('session ' + (id || S.sessionId) + ' rebuilt from restoredContext (' + S.messages.length + ' messages, summary '
			+ S.summary.length + ' chars)');
	}
}
function snapshot() {
	emit({ type: 'context_snapshot', summary: S.summary, recent_json: JSON.stringify(textMessages(S.messages).slice(-RECENT)) });
}

// ---------------------------------------------------------------- MCP server (sap-adt)
function startMcp(command, env) {
	const script = /\.[cm]?js$/i.test(command);
	const proc = spawn(script ? process.execPath : command, script ? [command] : [],
		{ env: Object.assign({}, process.env, env), stdio: ['pipe', 'pipe', 'pipe'] });
	const c = { proc, tools: [], status: 'pending', seq: 0, waits: new Map() };
	const fail = (why) => {
		c.status = c.status === 'connected' ? 'disconnected' : 'failed';
		for (const w of c.waits.values()) w.reject(new Error('MCP server ' + SAP + ' ' + why));
		c.waits.clear();
	};
	proc.on('error', (e) => fail('could not start: ' + e.message));
	proc.on('exit', (code) => fail('exited (code ' + code + ')'));
	proc.stdin.on('error', () => {});
	proc.stderr.on('data', (d) => process.stderr.write(d));
	readline.createInterface({ input: proc.stdout }).on('line', (line) => {
		let m;
		try {
			m = JSON.parse(line);
		} catch (e) {
			return;
		}
		const w = m && c.waits.get(m.id);
		if (!w || m.method) return;
		c.waits.delete(m.id);
		if (m.error) w.reject(new Error(m.error.message || 'MCP error ' + m.error.code));
		else w.resolve(m.result || {});
	});
	const write = (msg) => proc.stdin.write(JSON.stringify(Object.assign({ jsonrpc: '2.0' }, msg)) + '\n');
	c.rpc = (method, params) => new Promise((resolve, reject) => {
		if (c.status === 'failed' || c.status === 'disconnected') return reject(new Error('MCP server ' + SAP + ' is not running'));
		const id = ++c.seq;
		c.waits.set(id, { resolve, reject });
		write({ id, method, params });
	});
	c.ready = (async () => {
		await c.rpc('initialize', { protocolVersion: '2024-11-05', capabilities: {}, clientInfo: { name: 'agent-host', version: '1.0.0' } });
		write({ method: 'notifications/initialized' });
		let cursor;
		do {
			const r = await c.rpc('tools/list', cursor ? { cursor } : {});
			c.tools.push(...(r.tools || []));
			cursor = r.nextCursor;
		} while (cursor);
		c.status = 'connected';
		log('MCP server ' + SAP + ' connected: ' + c.tools.length + ' tools');
	})().catch((e) => {
		c.status = 'failed';
		log('MCP server ' + SAP + ' failed: ' + e.message);
	});
	return c;
}
// An MCP tool changes something unless it says it only reads, or its name says so.
function mcpWrites(t) {
	const a = t.annotations || {};
	if (typeof a.readOnlyHint === 'boolean') return !a.readOnlyHint;
	return !/^(get|search|list|read|check|find|describe|query|fetch|show)/i.test(t.name);
}

// ---------------------------------------------------------------- tools
function toolDefs() {
	const defs = IDE_TOOLS.map((t) => ({ name: 'mcp__' + IDE + '__' + t.name, description: t.description, input_schema: t.input_schema }));
	if (S.mcp) {
		for (const t of S.mcp.tools) {
			defs.push({ name: 'mcp__' + SAP + '__' + t.name, description: t.description || '', input_schema: t.inputSchema || NO_INPUT });
		}
	}
	return defs;
}
// Rejects when the turn is interrupted.
function abortable(promise, turn) {
	return new Promise((resolve, reject) => {
		const sig = turn.ctl.signal;
		if (sig.aborted) return reject(new Error('interrupted'));
		const onAbort = () => reject(new Error('interrupted'));
		sig.addEventListener('abort', onAbort, { once: true });
		promise.then((v) => {
			sig.removeEventListener('abort', onAbort);
			resolve(v);
		}, (e) => {
			sig.removeEventListener('abort', onAbort);
			reject(e);
		});
	});
}
// Waits for the plug-in's answer (permission or ide_response) to the request with this id.
function answer(id, turn) {
	return abortable(new Promise((resolve) => S.pending.set(id, resolve)), turn).finally(() => S.pending.delete(id));
}
async function runTool(block, turn) {
	const m = /^mcp__(.+?)__(.+)$/.exec(block.name) || [];
	const ide = m[1] === IDE && IDE_TOOLS.find((t) => t.name === m[2]);
	const mcp = m[1] === SAP && S.mcp && S.mcp.tools.find((t) => t.name === m[2]);
	if (!ide && !mcp) return { text: 'No such tool: ' + block.name, error: true };
	const input = block.input || {};
	if ((ide ? ide.writes : mcpWrites(mcp)) && S.mode !== 'bypassPermissions') {
		const id = 'perm_' + ++S.seq;
		emit({ type: 'permission_request', id, name: block.name, input_json: JSON.stringify(input) });
		const a = await answer(id, turn);
		if (a.decision !== 'allow') return { text: a.message || 'Permission denied by the user', error: true };
	}
	if (ide) {
		const id = 'ide_' + ++S.seq;
		emit({ type: 'ide_request', id, tool: ide.name, args_json: JSON.stringify(input) });
		const r = String(await answer(id, turn));
		return { text: r, error: /^(Unknown IDE tool|IDE tool error)/.test(r) };
	}
	const r = await abortable(S.mcp.rpc('tools/call', { name: mcp.name, arguments: input }), turn);
	const text = (r.content || []).map((c) => (c.type === 'text' ? c.text : JSON.stringify(c))).join('\n');
	return { text, error: !!r.isError };
}

// ---------------------------------------------------------------- the model
function headers() {
	const h = { 'content-type': 'application/json', 'anthropic-version': '2023-06-01', 'x-api-key': S.token,
		authorization: 'Bearer ' + S.token };
	if (process.env.CYVOVIO_MACHINE_ID) h['x-machine-id'] = process.env.CYVOVIO_MACHINE_ID;
	if (process.env.CYVOVIO_STATION_HOSTNAME) h['x-station-hostname'] = process.env.CYVOVIO_STATION_HOSTNAME;
	return h;
}
async function http(method, p, body, turn) {
	let res;
	try {
		res = await fetch(S.baseUrl + p, { method, headers: headers(), body: body && JSON.stringify(body), signal: turn.ctl.signal });
	} catch (e) {
		if (turn.ctl.signal.aborted) throw e;
		throw new Error('Cannot reach ' + S.baseUrl + p + ': ' + (e.cause ? e.cause.message : e.message));
	}
	if (!res.ok) throw new Error('API error ' + res.status + ': ' + (await res.text()).slice(0, 500));
	return res;
}
// With no model chosen, the first one the backend lists.
async function pickModel(turn) {
	const j = await (await http('GET', '/v1/models', null, turn)).json();
	const first = (j.data || [])[0];
	if (!first) throw new Error('No model selected and the backend lists none');
	return first.id;
}
// One Messages request; text and thinking are streamed to the plug-in when show is set.
async function callModel(tools, messages, turn, show) {
	const system = systemPrompt();
	const body = { model: S.model, max_tokens: MAX_TOKENS, stream: true };
	if (tools) body.tools = tools;
	if (system) body.system = system;
	body.messages = messages;
	const res = await http('POST', '/v1/messages', body, turn);
	let msg;
	if ((res.headers.get('content-type') || '').includes('text/event-stream')) {
		msg = await readSse(res, show);
	} else {
		msg = await res.json();
		for (const b of msg.content || []) {
			if (show && b.type === 'text') emit({ type: 'assistant_text', text: b.text });
			if (show && b.type === 'thinking') emit({ type: 'thinking', text: b.thinking });
		}
	}
	const u = msg.usage || {};
	const t = turn.usage;
	t.input += u.input_tokens || 0;
	t.output += u.output_tokens || 0;
	t.cacheRead += u.cache_read_input_tokens || 0;
	t.cacheWrite += u.cache_creation_input_tokens || 0;
	const [, pin, pout] = PRICES.find((p) => p[0].test(S.model));
	S.cost += ((u.input_tokens || 0) * pin + (u.output_tokens || 0) * pout + (u.cache_read_input_tokens || 0) * pin * 0.1
		+ (u.cache_creation_input_tokens || 0) * pin * 1.25) / 1e6;
	msg.content = (msg.content || []).filter((b) => b && !(b.type === 'text' && !b.text));
	return msg;
}
async function readSse(res, show) {
	const msg = { content: [], stop_reason: null, usage: {} };
	const json = {};
	const dec = new TextDecoder();
	let buf = '';
	for await (const chunk of res.body) {
		buf += dec.decode(chunk, { stream: true });
		let nl;
		while ((nl = buf.indexOf('\n')) >= 0) {
			const line = buf.slice(0, nl).trim();
			buf = buf.slice(nl + 1);
			if (!line.startsWith('data:') || line.slice(5).trim() === '[DONE]') continue;
			const ev = JSON.parse(line.slice(5));
			const b = msg.content[ev.index];
			const d = ev.delta || {};
			switch (ev.type) {
			case 'message_start':
				Object.assign(msg.usage, ev.message && ev.message.usage);
				break;
			case 'content_block_start':
				msg.content[ev.index] = Object.assign({}, ev.content_block);
				json[ev.index] = '';
				break;
			case 'content_block_delta':
				if (d.type === 'text_delta') {
					b.text = (b.text || '') + d.text;
					if (show) emit({ type: 'assistant_text', text: d.text });
				} else if (d.type === 'thinking_delta') {
					b.thinking = (b.thinking || '') + d.thinking;
					if (show) emit({ type: 'thinking', text: d.thinking });
				} else if (d.type === 'signature_delta') {
					b.signature = (b.signature || '') + d.signature;
				} else if (d.type === 'input_json_delta') {
					json[ev.index] += d.partial_json;
				}
				break;
			case 'content_block_stop':
				if (b.type === 'tool_use') b.input = json[ev.index] ? JSON.parse(json[ev.index]) : b.input || {};
				break;
			case 'message_delta':
				if (d.stop_reason) msg.stop_reason = d.stop_reason;
				Object.assign(msg.usage, ev.usage);
				break;
			case 'error':
				throw new Error('API error: ' + ((ev.error && ev.error.message) || line));
			}
		}
	}
	return msg;
}

// ---------------------------------------------------------------- turns
async function agentLoop(text, turn) {
	push('user', text);
	for (;;) {
		const msg = await callModel(toolDefs(), S.messages, turn, true);
		push('assistant', msg.content);
		const uses = msg.content.filter((b) => b.type === 'tool_use');
		if (msg.stop_reason !== 'tool_use' || !uses.length) return;
		for (const b of uses) {
			emit({ type: 'tool_use', id: b.id, name: b.name, input_json: JSON.stringify(b.input || {}) });
			let r;
			try {
				r = await runTool(b, turn);
			} catch (e) {
				if (turn.ctl.signal.aborted) throw e;
				r = { text: e.message, error: true };
			}
			push('user', [Object.assign({ type: 'tool_result', tool_use_id: b.id, content: r.text }, r.error ? { is_error: true } : {})]);
		}
	}
}
// "/compact": the model summarizes the conversation; the summary replaces it.
async function compact(turn) {
	const convo = textMessages(S.messages);
	if (!convo.length) {
		emit({ type: 'assistant_text', text: 'Nothing to compact yet.' });
		return;
	}
	merge(convo, 'user', 'Summarize the conversation so far for your own later use: the tasks, the decisions, the objects and '
		+ 'files involved and what is still open. Answer with the summary only.');
	const msg = await callModel(null, convo, turn, false);
	S.summary = textOf(msg.content) || S.summary;
	S.messages = [];
	emit({ type: 'assistant_text', text: 'Conversation compacted: ' + (convo.length - 1) + ' messages summarized.' });
}
async function pump() {
	if (!S.started || S.busy || !S.queue.length) return;
	S.busy = true;
	const text = S.queue.shift();
	const turn = S.turn = { ctl: new AbortController(), usage: { input: 0, output: 0, cacheRead: 0, cacheWrite: 0 } };
	let subtype = 'success';
	try {
		if (S.mcp) await abortable(S.mcp.ready, turn);
		if (!S.model) S.model = await pickModel(turn);
		if (!S.initSent) {
			S.initSent = true;
			const servers = [{ name: IDE, status: 'connected' }];
			if (S.mcp) servers.push({ name: SAP, status: S.mcp.status });
			emit({ type: 'init', session_id: S.sessionId, model: S.model, permission_mode: S.mode, mcp_servers_json: JSON.stringify(servers) });
		}
		if (text.trim() === '/compact') await compact(turn);
		else await agentLoop(text, turn);
	} catch (e) {
		if (turn.ctl.signal.aborted) {
			subtype = 'interrupted';
		} else {
			subtype = 'error_during_execution';
			log('turn failed: ' + e.message);
			emit({ type: 'error', message: e.message });
		}
	}
	closeOpenToolUses();
	saveSession();
	snapshot();
	const u = turn.usage;
	emit({ type: 'result', subtype, session_id: S.sessionId, input_tokens: u.input, output_tokens: u.output,
		cache_read_input_tokens: u.cacheRead, cache_creation_input_tokens: u.cacheWrite, total_cost_usd: S.cost,
		is_error: subtype !== 'success' });
	S.turn = null;
	S.busy = false;
	pump();
}

// ---------------------------------------------------------------- commands
function start(m) {
	if (S.started) return log('start ignored: session already started');
	S.baseUrl = (m.baseUrl || process.env.ANTHROPIC_BASE_URL || '').replace(/\/+$/, '');
	S.token = m.authToken || process.env.ANTHROPIC_AUTH_TOKEN || process.env.ANTHROPIC_API_KEY || '';
	S.model = m.model || '';
	S.mode = m.permissionMode || 'default';
	S.system = m.systemPrompt || '';
	S.sessionId = m.resumeSessionId || crypto.randomUUID();
	try {
		restore(m);
	} catch (e) {
		log('resume failed: ' + e.message);
	}
	if (m.mcpServerCommand) S.mcp = startMcp(m.mcpServerCommand, m.mcpServerEnv || {});
	S.started = true;
	log('started: provider=' + m.provider + ' base=' + S.baseUrl + ' model=' + (S.model || '(backend default)')
		+ ' mode=' + S.mode + ' mcp=' + (m.mcpServerCommand || 'none'));
	emit({ type: 'ready' });
	pump();
}
function quit() {
	if (S.mcp) S.mcp.proc.kill();
	process.exit(0);
}
function command(m) {
	switch (m.type) {
	case 'start':
		return start(m);
	case 'user':
		S.queue.push(String(m.text || ''));
		return pump();
	case 'control':
		if (m.action === 'setModel') S.model = m.model || S.model;
		else if (m.action === 'setPermissionMode') S.mode = m.mode || S.mode;
		else if (m.action === 'interrupt' && S.turn) {
			S.queue.length = 0;
			S.turn.ctl.abort();
		}
		return;
	case 'permission':
	case 'ide_response': {
		const resolve = S.pending.get(m.id);
		if (resolve) resolve(m.type === 'permission' ? m : m.result == null ? '' : m.result);
		return;
	}
	case 'shutdown':
		return quit();
	}
}

readline.createInterface({ input: process.stdin }).on('line', (line) => {
	if (!line.trim()) return;
	let m;
	try {
		m = JSON.parse(line);
	} catch (e) {
		return log('not JSON: ' + line.slice(0, 200));
	}
	command(m);
}).on('close', quit);
process.on('SIGTERM', quit);
