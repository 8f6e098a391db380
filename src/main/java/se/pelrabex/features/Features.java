package se.pelrabex.features;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public interface Features {

    /**
     * Checks whether the license represents a demo version or not.
     *
     * @return true if license is a demo version, false if it is not.
     */
    boolean isDemoLicense();

    /**
     * Limits are counts. FeaturesService returns Integer.MAX_VALUE when no claim and no demo
     * license sets one, so callers can compare counts against them directly.
     */
    int getRepositoryLimits();

    int getModelLimits();

    String getProductVariantAbout();

    HiDpiIcon getProductVariantLogo();

    String getProductTitle();

    /**
     * @return the client mode name for the current product variant
     */
    String getClientModeForProductVariant();

    int getSymbolLimits();

    /**
     * In FeaturesService every flag below is true under the modeling tool variant. Under the lite
     * variant, each flag is true only when its claim is "true".
     */
    boolean isAdminToolEnabled();

    boolean isBrowserEnabled();

    boolean isConstrainProportionsEnabled();

    boolean isEditColorProfilesEnabled();

    boolean isEditCustomRelationsEnabled();

    boolean isEditLanguagesEnabled();

    boolean isEditLayersEnabled();

    boolean isEditListsEnabled();

    boolean isEditMatricesEnabled();

    boolean isGridEnabled();

    boolean isHomeModelEnabled();

    boolean isIdAndPermissionsEnabled();

    boolean isMaintenanceRolesEnabled();

    boolean isIgnoreMaintainerRoleEnabled();

    boolean isMarginsEnabled();

    boolean isModelTreeEnabled();

    boolean isMultipleImportExportEnabled();

    boolean isMultipleLocalReposEnabled();

    boolean isPublishEnabled();

    boolean isRemoteReposEnabled();

    boolean isReuseInLocalRepoEnabled();

    boolean isShowLabelEnabled();

    boolean isTableEnabled();

    boolean isValidateEnabled();

    boolean isAcceptDraftsEnabled();

}
