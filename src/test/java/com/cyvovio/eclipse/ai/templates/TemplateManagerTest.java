package com.cyvovio.eclipse.ai.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateManagerTest {

	private final TemplateManager manager = TemplateManager.getInstance();

	@TempDir
	Path dir;

	@BeforeEach
	void empty() {
		for (CodeTemplate t : manager.getAllTemplates()) {
			manager.deleteTemplate(t.getName());
		}
	}

	private static CodeTemplate template(String name, String category, String code) {
		return new CodeTemplate(name, "about " + name, category, "abap", code);
	}

	@Test
	void aSavedSelectionIsKeptAcrossARestart() throws Exception {
		// as SaveAsTemplateHandler saves it
		assertTrue(manager.addTemplate(new CodeTemplate("Select", "", "ABAP", "abap", "SELECT * FROM \"t\"\n\tWHERE a = '\\'.")));

		Constructor<TemplateManager> restart = TemplateManager.class.getDeclaredConstructor();
		restart.setAccessible(true);
		CodeTemplate t = restart.newInstance().getTemplate("Select");
		assertEquals("SELECT * FROM \"t\"\n\tWHERE a = '\\'.", t.getCode());
		assertEquals("", t.getDescription());
		assertEquals("ABAP", t.getCategory());
	}

	@Test
	void listFilterEditDelete() {
		manager.addTemplate(template("b", "CDS", "x"));
		manager.addTemplate(template("c", "ABAP", "x"));
		manager.addTemplate(template("a", "CDS", "x"));

		assertEquals(List.of("c", "a", "b"), manager.getAllTemplates().stream().map(CodeTemplate::getName).toList());
		assertEquals(List.of("a", "b"), manager.getTemplatesByCategory("CDS").stream().map(CodeTemplate::getName).toList());

		assertTrue(manager.updateTemplate("A", template("A", "CDS", "y")));
		assertEquals("y", manager.getTemplate("a").getCode());
		assertEquals(3, manager.getTemplateCount());

		assertTrue(manager.deleteTemplate("b"));
		assertFalse(manager.deleteTemplate("b"));
		assertNull(manager.getTemplate("b"));
		assertEquals(2, manager.getTemplateCount());
	}

	@Test
	void exportedTemplatesImportUnchanged() throws IOException {
		manager.addTemplate(new CodeTemplate("Ümlaut \"q\"", "d\\e", "UI5", "javascript", "a\r\nb\u0001 {{x}} /"));
		Path file = dir.resolve("cyvovio-templates.json");
		manager.exportTemplates(file);
		empty();

		assertEquals(1, manager.importTemplates(file, false));
		CodeTemplate t = manager.getTemplate("Ümlaut \"q\"");
		assertEquals("d\\e", t.getDescription());
		assertEquals("UI5", t.getCategory());
		assertEquals("javascript", t.getLanguage());
		assertEquals("a\r\nb\u0001 {{x}} /", t.getCode());
	}

	@Test
	void aTemplateIsAppliedWithItsVariables() {
		manager.addTemplate(template("cls", "ABAP", "CLASS {{name}} DEFINITION. \" {{ name }} by {{author}}, {{unset}}"));
		assertEquals("CLASS zcl_a$1 DEFINITION. \" zcl_a$1 by me, {{unset}}",
				TemplateToolHelper.getInstance().applyTemplate("cls", Map.of("name", "zcl_a$1", "author", "me")));
		assertEquals(List.of("name", "author", "unset"), manager.getTemplate("cls").getVariables());
	}

	@Test
	void templateTools() {
		TemplateToolHelper tools = TemplateToolHelper.getInstance();
		assertTrue(tools.createTemplate("loop", null, null, null, "LOOP AT {{itab}}.").startsWith("✅"));
		assertTrue(tools.listTemplates("general").contains("### General\n- **loop** [text]"));
		assertTrue(tools.getTemplateCode("loop").contains("Variables: itab\n\n```text\nLOOP AT {{itab}}.\n```"));
		assertTrue(tools.createTemplate("LOOP", "", "ABAP", "abap", "x").startsWith("Error: A template with the name"));
		assertTrue(tools.deleteTemplate("loop").startsWith("✅"));
		assertEquals("No templates found.", tools.listTemplates(null));
	}

	@Test
	void aTakenNameIsNotAddedAgain() {
		assertTrue(manager.addTemplate(template("Report", "ABAP", "old")));
		assertFalse(manager.addTemplate(template("report", "CDS", "new")));
		assertEquals("old", manager.getTemplate("REPORT").getCode());
	}

	@Test
	void importKeepsATakenNameUnlessToldToOverwrite() throws IOException {
		manager.addTemplate(template("Report", "ABAP", "old"));
		Path file = dir.resolve("in.json");
		Files.writeString(file, "[{\"name\":\"report\",\"code\":\"new\",\"category\":\"ABAP\"},"
				+ " {\"name\":\"fresh\",\"code\":\"f\",\"description\":null}, {\"description\":\"no name\"}]");

		assertEquals(1, manager.importTemplates(file, false));
		assertEquals("old", manager.getTemplate("Report").getCode());
		assertEquals("General", manager.getTemplate("fresh").getCategory());

		assertEquals(2, manager.importTemplates(file, true));
		assertEquals("new", manager.getTemplate("Report").getCode());
		assertEquals(2, manager.getTemplateCount());
	}

	@Test
	void generatedScriptsShowAnEditOnItsDetailPageAndReadOneEntity() throws Exception {
		// the store's service answers an update as OData V2 does (204, no body); the CAP service reads one entity by key
		String script = """
				globalThis.window = {};
				(async () => {
				  const [store, service] = process.argv.slice(1);
				  const o = new Function('defineStore', 'OrderService', store.replace(/^import .*|^export /gm, '') + ';return useOrderStore')(
				    (id, o) => o, { update: async () => '' });
				  const s = { ...o.state(), ...o.actions, currentItem: { Id: '1', Name: 'a' } };
				  await s.update('1', { Id: '1', Name: 'b' });
				  const m = {}, on = {};
				  new Function('require', 'module', service)(() => ({ service: { impl: f => f },
				    connect: { to: async () => ({ run: async () => ({ Status: '02' }) }) } }), m);
				  await m.exports.call({ on: (e, n, f) => on[e] = f });
				  console.log(s.currentItem.Name, (await on.READ({})).criticality);
				})();""";
		Process node = new ProcessBuilder("node", "-e", script,
				VueSAPTemplate.generateVueSAPProject("A", "Order", "/s", "http://h").get("src/stores/orderStore.js"),
				SAPTemplateLibrary.getCapServiceTemplate("S", "/s", "d").get("srv/service.js")).redirectErrorStream(true).start();
		assertEquals("b 3", new String(node.getInputStream().readAllBytes()).trim());
	}

	@Test
	void aFileThatIsNoTemplateListIsRefused() throws IOException {
		Path file = dir.resolve("other.json");
		Files.writeString(file, "{\"templates\": 3}");
		assertThrows(IOException.class, () -> manager.importTemplates(file, false));
	}
}
