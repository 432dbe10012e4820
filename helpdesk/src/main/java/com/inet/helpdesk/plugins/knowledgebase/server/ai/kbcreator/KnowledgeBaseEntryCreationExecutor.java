/*
 * Builds an unsaved knowledge base article for one ticket by having an AI provider fill in its
 * problem and solution text. getAIGeneratedArticle checks that the ticket exists and that the
 * feature and a provider are configured, then creates a base article from the ticket. It sends the
 * ticket's step history as JSON with a forced tool call and blocks for up to 60 seconds until the
 * response handler or cancelExecution wakes it. The response, the cancel flag and the wait share
 * this object's monitor, and the executor is registered under its client id only for the duration
 * of the call so it can be canceled from elsewhere.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.ai.kbcreator;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ai.CancelableExecutor;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KBConfigKeys;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseUtils;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;

import java.awt.Font;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Uses the configured AI to create a FAQ entry draft from a ticket.
 */
public class KnowledgeBaseEntryCreationExecutor implements CancelableExecutor {

	/**
	 * Ticket whose history is summarized and whose data seeds the base article.
	 */
	private final int ticketId;

	/**
	 * Key under which this executor is registered with CancelableExecutor while a request runs, so
	 * a cancel request can find it.
	 */
	private final String clientId;

	private final AIProviderManager manager;

	private final String language;

	/**
	 * Written by the response handler and cleared by cancelExecution, both under this object's
	 * monitor; a null value after the wait means no answer arrived.
	 */
	private AIResponse response;

	/**
	 * Set by cancelExecution; checked before the response so a cancel that clears the response is
	 * not reported as a timeout.
	 */
	private boolean canceled;

	/**
	 * Free text appended to the system prompt when it is not blank.
	 */
	private static final ConfigValue<String> EXTRA_KB_ENTRY_INSTRUCTIONS =
		new ConfigValue<>(KBConfigKeys.KB_ENTRY_EXTRA_INSTRUCTIONS_KEY);

	/**
	 * The feature counts as active only when this value is exactly Boolean.TRUE, so an unset value
	 * means inactive.
	 */
	private static final ConfigValue<Boolean> KB_ENTRY_ACTIVE =
		new ConfigValue<>(KBConfigKeys.AI_KB_ENTRY_ACTIVE);

	/**
	 * Provider name handed to the manager; it may be null, and the manager decides what that
	 * resolves to.
	 */
	private static final ConfigValue<String> KB_ENTRY_PROVIDER =
		new ConfigValue<>(KBConfigKeys.AI_KB_ENTRY_MANUALPROVIDER);

	/**
	 * @param ticketReference the ticket id
	 * @param clientId the client id
	 * @param manager the AI manager
	 */
	public KnowledgeBaseEntryCreationExecutor(int ticketReference, String clientId, AIProviderManager manager) {
		// Without a language, the article and prompt use the calling thread's client locale.
		this(ticketReference, clientId, manager, null);
	}

	/**
	 * @param ticketReference the ticket id
	 * @param clientId the client id
	 * @param manager the AI manager
	 * @param language optional language id
	 */
	public KnowledgeBaseEntryCreationExecutor(int ticketReference, String clientId, AIProviderManager manager, @Nullable String language) {
		this.ticketId = ticketReference;
		// A generated id makes sure there is always a key for cancel registration.
		if (clientId == null) {
			clientId = GUID.generateNew().toString();
		}
		this.clientId = clientId;
		this.manager = manager;
		this.language = language;
	}

	/**
	 * Executes the request.
	 *
	 * @return A new generated article, an unsaved one.
	 * @throws ClientMessageException An exception that can be shown to the client.
	 */
	public Article getAIGeneratedArticle() throws ClientMessageException {
		if (clientId != null) {
			// Registering before any work lets cancelExecution reach this instance by client id;
			// the finally block removes it on every exit path.
			CancelableExecutor.addExecuter(clientId, this);
		}
		// Resetting both fields lets the same instance run again after an earlier call or cancel.
		response = null;
		canceled = false;

		TicketReader reader = getReader();

		try {
			TicketVO ticket = reader.getTicket(ticketId);
			if (ticket == null) {
				throw new ClientMessageException(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ticketnotfound", ticketId));
			}

			// Ticket existence is checked before configuration, so a missing ticket is reported
			// even when AI is off.
			if (!isKnowledgeBaseEntryAIActive()) {
				throw new ClientMessageException(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ai.inactive"));
			}
			String providerName = getKnowledgeBaseEntryProviderName();
			Communicator communicator = resolveCommunicator(providerName);
			if (communicator == null) {
				throw new ClientMessageException(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ai.noprovider"));
			}

			var defaultFont = getDefaultFont();
			// The article starts from the ticket's own data and is marked as in review; the tool
			// call only replaces problem and solution when the AI supplies non-empty values.
			Article article = createArticleFromTicket(ticketId, defaultFont);
			article.setPublishState(PublishState.INREVIEW);

			ResponseHandler handler = new ResponseHandler() {
				@Override
				public void handle(@Nonnull AIResponse response) {
					// Runs when the provider delivers its answer, possibly on another thread, so
					// it stores the response and wakes the waiting caller under the same monitor.
					synchronized (KnowledgeBaseEntryCreationExecutor.this) {
						KnowledgeBaseEntryCreationExecutor.this.response = response;
						KnowledgeBaseEntryCreationExecutor.this.notifyAll();
					}
				}
			};

			// A one-element array lets the anonymous tool record success in a variable that is
			// effectively final.
			final boolean[] result = {false};
			List<ReaStepVO> stepsForTicket = reader.getReaStepsForTicket(ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS);

			List<Map<String, Object>> steps =
				stepsForTicket.stream()
					// skip steps with action id -6
					.filter(step -> step.getActionID() != Actions.AKTION_ANLAGE_LOESCHEN)
					// Order by end date. If there are combined steps which have taken place at the same time, use ascending id
					// to ensure that the texts are used in the right order
					.sorted((rea1, rea2) -> {
						// Steps are ordered by end date, and by id when end dates are equal; for
						// example, ids 9 and 4 with the same end date give 4 before 9.
						int timeDiff = Long.compare(rea1.getEndDate(), rea2.getEndDate());
						if (timeDiff != 0) {
							return timeDiff;
						}
						return Integer.compare(rea1.getID(), rea2.getID());
					})
					.map(rea -> generateEntryForReaStep(ticket, rea))
					.filter(m -> m != null)
					.collect(Collectors.toList());

			// Each entry is a map with text, date and userDisplayName; steps without usable text
			// have already been dropped.
			String historyJson = new Json().toJson(steps);

			String effectiveLanguageId;
			String effectiveLanguageDisplayName;
			// An explicit language such as "de" gives the id "de" and the display name "GERMAN"
			// for the prompt.
			if (language != null && !language.isBlank()) {
				effectiveLanguageId = language.toLowerCase();
				effectiveLanguageDisplayName = new Locale(language).getDisplayLanguage(Locale.ENGLISH).toUpperCase();
			} else {
				// Without an explicit language, both the id and the display name come from the
				// client locale of the current thread.
				Locale threadLocale = ClientLocale.getThreadLocale();
				effectiveLanguageId = threadLocale.getLanguage().toLowerCase();
				effectiveLanguageDisplayName = threadLocale.getDisplayLanguage(Locale.ENGLISH).toUpperCase();
			}

			// This is the only tool offered, and the request forces it, so the AI's answer arrives
			// as a call to this tool instead of free text.
			List<@Nonnull AITool> tools = List.of(new AITool() {
				@Override
				public String getName() {
					return "createKnowledgeBaseEntry";
				}

				@Override
				public String getDescription() {
					return "creates a knowledge base entry";
				}

				@Override
				public @Nonnull List<AITool.ParameterDescription> getRequiredParameters() {
					return List.of(
						new AITool.ParameterDescription("problem", "A concise summary of the customer problem or problems. Preserve independent reusable topics and exact customer-relevant facts.", AITool.ParameterType.string),
						new AITool.ParameterDescription("solution", "A concise summary of the solution or solutions. Preserve item names, prices, quantities, exact errors, configuration values, and ordered steps needed for future answers.", AITool.ParameterType.string)
					);
				}

				@Override
				public @Nonnull List<AITool.ParameterDescription> getOptionalParameters() {
					return new ArrayList<>();
				}

				@Override
				public @Nullable Object call(Map<String, Object> map) throws AIToolException {
					// Arguments are converted with toString, so non-string values are accepted;
					// missing or empty values leave the article's existing text untouched.
					Object problemObj = map.get("problem");
					Object solutionObj = map.get("solution");
					String problem = problemObj == null ? null : problemObj.toString();
					String solution = solutionObj == null ? null : solutionObj.toString();
					if (!StringFunctions.isEmpty(problem)) {
						article.setProblem(problem);
					}
					if (!StringFunctions.isEmpty(solution)) {
						article.setSolution(solution);
					}
					// The language id is set on every call, even when the generated text turns out
					// to be incomplete.
					article.setLanguageId(effectiveLanguageId);
					// Consider generation as successful, if problem and solution are not empty.
					result[0] = !StringFunctions.isEmpty(problem) && !StringFunctions.isEmpty(solution);
					return null;
				}
			});

			// The ticket id is sent as a string alongside the request name, handler and tool list.
			AIRequest request = new AIRequest("KnowledgeBase Ticket Analysis", "" + ticketId, handler, null, tools);

			String systemPrompt = """
				**Role:** You are an AI assistant specializing in creating concise, problem-solution knowledge base articles from customer support ticket histories.
				**Objective:** Analyze the provided ticket history to identify the reusable customer problem(s) and corresponding solution(s). Your output will be used to populate a public-facing FAQ system. The 'problem' description should be clear and accurate for customers. The 'solution' should serve as a practical, actionable guideline for customers and support team members. The output must be entirely free of personal user data.
				**Instructions:**
				""";

			// tell the AI in which language to create articles
			systemPrompt += "* **Language:** *ALWAYS* generate the entire response in **" + effectiveLanguageDisplayName + "**.\n";

			systemPrompt += """
				* **Content Extraction:**
				    * Extract all independent reusable **problem** topics described by the customer. Do not reduce a multi-topic ticket to only one primary topic. When extracting problems, prioritize identifying and including the *exact wording* of any error messages, codes, specific symptoms, product or item names, quantities, prices, configuration values, and customer-relevant terms.
				    * For the **solution**, synthesize the steps and answers from the ticket into actionable guidance for customers and support agents. Preserve concrete reusable facts such as product or item names, quantities, prices, exact error messages, configuration values, and ordered steps. Do not omit these facts only to make the article shorter.
				* **Data Privacy:** *ABSOLUTELY DO NOT* include any personally identifiable information (PII) such as names, email addresses, account numbers, locations, employees, dates or specific timestamps of user actions. General descriptions of the problem and solution are permitted.
				* **Output Format:** You *MUST* call the `createKnowledgeBaseEntry` tool with exactly two properties: `problem` and `solution`.
				    * Each value (`problem` and `solution`) must be a short, clear HTML-formatted paragraph or two. You can use HTML lists (`<ul>`, `<ol>`, `<li>`) within the `solution` to present steps if appropriate.
				    * Do not use Markdown formatting within the `problem` or `solution` values.
				    * Do not use phrases like 'the user', 'the customer', always describe the problem itself.
				    * Example of `createKnowledgeBaseEntry` tool call:
				      ```json
				      {
				        "tool_code": "createKnowledgeBaseEntry",
				        "parameters": {
				          "problem": "<p>Description of the problem in HTML. If an error message was present, it should be exact, e.g., 'An unexpected error occurred: <code>Error Code 123</code>.'</p>",
				          "solution": "<p>Guideline in continuous prose for customers and support agents in HTML, e.g.:</p><ul><li>Step 1: Check browser cache.</li><li>Step 2: Disable browser extensions.</li></ul>"
				        }
				      }
				      ```
				* **Conciseness:** Be concise while ensuring every independent reusable topic remains understandable and actionable. Do not collapse unrelated topics into one vague summary.
				* **Tone:** Maintain a neutral, informative, and professional tone for the problem description. For the solution, adopt a clear, instructive tone suitable for internal support guidelines.

				Here is the ticket history as JSON:
				""" + historyJson;

			// Add extra instructions from configuration if available
			String extra = EXTRA_KB_ENTRY_INSTRUCTIONS.get();
			// Extra instructions are trimmed and separated from the prompt by a blank line.
			if (extra != null && !extra.isBlank()) {
				systemPrompt += "\n\n" + extra.trim();
			}

			systemPrompt += historyJson;
			request.setSystemPrompt(systemPrompt);
			// Forcing the tool is what makes result[0] the signal of a valid answer.
			request.setForceTool(true);
			communicator.runRequest(request);
			synchronized (this) {
				try {
					// Checking under the monitor skips the wait when the handler already answered
					// or a cancel already came, so an earlier notifyAll is not lost.
					if (response == null && !canceled) {
						// The wait is bounded to 60 000 ms, and notifyAll from the handler or from
						// cancelExecution ends it early.
						this.wait(60_000);
					}
				} catch (InterruptedException e) {
					// The interrupt flag is restored before the interruption is reported as a
					// cancel.
					Thread.currentThread().interrupt();
					throw new ClientMessageException(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ai.canceled"), e);
				}
			}
			if (canceled) {
				throw new ClientMessageException(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ai.canceled"));
			}

			// With no cancel and still no response, the 60 second limit has run out.
			if (response == null) {
				throw new ClientMessageException(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ai.timeout"));
			}
			// Provider errors are passed on with their text inside the client message.
			if (response.getErrorText() != null) {
				throw new ClientMessageException(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ai.failed", response.getErrorText()));
			}
			if (!result[0]) {
				throw new ClientMessageException(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ai.unexpectedresponse"));
			}

			return article;
		} catch (ClientMessageException ex) {
			// Messages meant for the client are only logged as warnings and rethrown unchanged.
			KnowledgeBaseServerPlugin.LOGGER.warn("AI knowledge-base entry creation failed: " + ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			KnowledgeBaseServerPlugin.LOGGER.error("Error creating AI knowledge-base entry from ticket", ex);
			// Any other failure, including the IllegalStateException from getDefaultFont, is
			// logged and wrapped with a user-friendly message.
			throw new ClientMessageException(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ai.failed", StringFunctions.getUserFriendlyErrorMessage(ex)), ex);
		} finally {
			if (clientId != null) {
				// Unregistering here keeps cancel requests from reaching an executor that has
				// already finished.
				CancelableExecutor.removeExecuter(clientId);
			}
		}
	}

	/**
	 * These protected methods are the points where a subclass can supply its own reader, font,
	 * article, configuration and communicator.
	 */
	protected TicketReader getReader() {
		return TicketManager.getReader();
	}

	protected @Nullable Font getDefaultFont() {
		// Without a registered ServerValuesConnector the font is null, which is passed on to
		// article creation.
		ServerValuesConnector svc = ServerPluginManager.getInstance().getSingleInstance(ServerValuesConnector.class);

		try {
			return svc != null ? svc.getDefaultFont() : null;
		} catch (ServerDataException e) {
			// A data error while reading the font is rethrown unchecked, so the caller reports it
			// as a general failure.
			throw new IllegalStateException(e);
		}
	}

	protected Article createArticleFromTicket(int ticketId, @Nullable Font defaultFont) {
		return KnowledgeBaseUtils.getArticleFromTicket(ticketId, defaultFont);
	}

	protected boolean isKnowledgeBaseEntryAIActive() {
		return Boolean.TRUE.equals(KB_ENTRY_ACTIVE.get());
	}

	protected @Nullable String getKnowledgeBaseEntryProviderName() {
		return KB_ENTRY_PROVIDER.get();
	}

	protected @Nullable Communicator resolveCommunicator(@Nullable String providerName) {
		return manager.resolveCommunicator(providerName);
	}

	/**
	 * Returns null for steps that have no text record, empty HTML, or HTML that is blank once
	 * converted; the stream filter then drops these steps.
	 */
	protected @Nullable Map<String, Object> generateEntryForReaStep(TicketVO ticket, @Nonnull ReaStepVO step) {

		HashMap<String, Object> result = new HashMap<>();

		ReaStepTextVO reaStepText = getReader().getReaStepText(step.getID());
		if (reaStepText != null) {

			String stepContent = reaStepText.getText();

			if (StringFunctions.isEmpty(stepContent)) {
				return null;
			}

			// HTML is converted to plain text so the prompt holds only the readable content of the
			// step.
			String plainText = HtmlConverter.html2text(stepContent);

			if (plainText == null || plainText.isBlank()) {
				return null;
			}

			result.put("text", plainText);

			// The step's start date is formatted as ISO date-time in the server's default time
			// zone, while sorting uses the end date.
			result.put("date", DateTimeFormatter.ISO_DATE_TIME.format(new Date(step.getStartDate()).toInstant().atZone(ZoneId.systemDefault())));

			result.put("userDisplayName", step.getDisplayName());

			return result;
		}
		return null;
	}

	/**
	 * Implements cancel functionality.
	 */
	@Override
	public void cancelExecution() {
		// Clearing the response and setting the flag under the monitor, then notifying, wakes a
		// waiting getAIGeneratedArticle, which then throws the canceled message.
		synchronized (this) {
			response = null;
			canceled = true;
			this.notifyAll();
		}
	}
}
