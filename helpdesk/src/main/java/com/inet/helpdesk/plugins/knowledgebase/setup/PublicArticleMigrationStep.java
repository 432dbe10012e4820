/*
 * Demotes knowledge base articles in hidden categories from release to everyone to supporter-only
 * release, as a one-off setup migration. execute initializes the injected connector first. Then,
 * inside a privileged user scope, it collects every category that isHidden reports as hidden,
 * either itself or through any ancestor. For each such category it searches the articles and
 * writes back those still published to all. Any failure, including errors, is wrapped in a
 * StepExecutionException.
 */
package com.inet.helpdesk.plugins.knowledgebase.setup;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.ArticleSearchResult;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseConnectorImpl;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Iterates through all articles and checks whether they're part of a hidden category.
 * If they are, their publish state will be changed from 'all' to 'supporter' release.
 */
public class PublicArticleMigrationStep extends AutoSetupStep {

  /**
   * Connector supplied by the constructor; execute calls initialize on it before any search or
   * update.
   */
  private KnowledgeBaseConnectorImpl knowledgeBaseConnector;

  /**
   * @param knowledgeBaseConnector the connector used to search and update the articles
   */
  public PublicArticleMigrationStep(KnowledgeBaseConnectorImpl knowledgeBaseConnector) {
    this.knowledgeBaseConnector = knowledgeBaseConnector;
  }

  @Override
  public StepKey stepKey() {
    return new StepKey("knowledgebase.migrate.publicarticles");
  }

  @Override
  public Version getMigrationVersion() {
    return new Version("23.4");
  }

  @Override
  public String getStepDisplayName() {
    return KnowledgeBaseServerPlugin.MSG.getMsg("knowledgebase.migrate.publicarticles.displayname");
  }

  @Override
  public boolean hasPendingTasks() {
    // Reported as pending every time it is asked; nothing here checks whether any article still
    // needs the change.
    return true;
  }

  @Override
  public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
    try {
      // The connector must be initialized before searchArticles and updateArticle are used below.
      knowledgeBaseConnector.initialize();
      // The privileged scope is closed when this try block ends, so the elevated rights cover only
      // the category collection, the searches and the updates.
      try (UserAccountScope priv = UserAccountScope.createPrivileged()) {
        // Account looked up inside the privileged scope; the same account is passed to every
        // search.
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        List<CategoryVO> allCategories = CategoryManager.getInstance().getAll(true);
        // Keeps categories that are hidden themselves or through their parent chain, so a visible
        // child of a hidden parent is included too.
        List<CategoryVO> collect =
                allCategories.stream().filter(c -> isHidden(c)).collect(Collectors.toList());
        for (CategoryVO categoryVO : collect) {
          ArticleSearchResult searchResult =
                  knowledgeBaseConnector.searchArticles(userAccount, "", null, categoryVO.getId(), null, Integer.MAX_VALUE);
          for (Article article : searchResult.getArticles()) {
            // Only articles still released to all, and whose own category id equals this
            // category's id, are demoted. Articles that are already restricted are left as they
            // are, so a rerun changes nothing further.
            if (article.getPublishState() == PublishState.ALL && article.getCategoryId() == categoryVO.getId()) {
              article.setPublishState(PublishState.SUPPORTER);
              knowledgeBaseConnector.updateArticle(article);
            }
          }
        }
      }
    } catch (Throwable t) {
      // Throwable, not just Exception, is caught so that errors also surface as a failed step.
      throw new StepExecutionException(t);
    }

  }

  /**
   * check if category is hidden. Parent categories count too.
   *
   * @param category {@link CategoryVO}
   * @return true if category is hidden
   */
  public boolean isHidden(@Nonnull final CategoryVO category) {
    if (category.isHidden()) {
      return true;
    }

    // A parent id of null or 0 ends the walk at top level, and so does a parent id the manager
    // cannot resolve; both give false. Example: category 5 with parent 2, where 2 is hidden,
    // returns true through the recursive call.
    final Integer parentCategoryID = category.getParentCategoryID();
    if (parentCategoryID != null && parentCategoryID != 0) {
      final CategoryVO parent = CategoryManager.getInstance().get(parentCategoryID);
      if (parent != null) {
        return isHidden(parent);
      }
    }

    return false;
  }

  @Override
  public SetupStepPriority getPriority() {
    return new SetupStepPriority(5777);
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
    return () -> KnowledgeBaseServerPlugin.MSG.getMsg("knowledgebase.migrate.publicarticles.info");
  }
}
