/*
 * Maps libclang cursor-kind integers to readable names in one static HashMap. The static
 * initializer fills it once by calling addKindName for each pair, and getKindName then looks a
 * number up, as Token.toString and CompletionResult.toString do when printing a cursor kind.
 * Several numbers are registered more than once. Each registration is a HashMap put, so the last
 * name given for a number is the one returned. Numbers never registered, such as 51 or 233, yield
 * null.
 */
package name.mivitec.clang.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * As constants in libclang are integer, we need some class for their names
 */
public class CursorKindNames {

	/**
	 * Shared by every caller and keyed by the boxed kind. It holds exactly one name per key, so a
	 * second put for the same key replaces the first. It is not final, but in this class only
	 * addKindName writes to it.
	 */
	private static Map<Integer, String> kindNames = new HashMap<>();
	
	static {
		// Kind 0 has its own entry, so getKindName(0) returns unused rather than null.
		addKindName(0, "unused");
		// Declarations
		addKindName(1, "UnexposedDecl");
		addKindName(2, "StructDecl");
		addKindName(3, "UnionDecl");
		addKindName(4, "ClassDecl");
		addKindName(5, "EnumDecl");
		addKindName(6, "FieldDecl");
		addKindName(7, "EnumConstantDecl");
		addKindName(8, "FunctionDecl");
		addKindName(9, "VarDecl");
		addKindName(10, "ParmDecl");
		addKindName(11, "ObjCInterfaceDecl");
		addKindName(12, "ObjCCategoryDecl");
		addKindName(13, "ObjCProtocolDecl");
		addKindName(14, "ObjCPropertyDecl");
		addKindName(15, "ObjCIvarDecl");
		addKindName(16, "ObjCInstanceMethodDecl");
		addKindName(17, "ObjCClassMethodDecl");
		addKindName(18, "ObjCImplementationDecl");
		addKindName(19, "ObjCCategoryImplDecl");
		addKindName(20, "TypedefDecl");
		addKindName(21, "CXXMethod");
		addKindName(22, "Namespace");
		addKindName(23, "LinkageSpec");
		addKindName(24, "Constructor");
		addKindName(25, "Destructor");
		addKindName(26, "ConversionFunction");
		addKindName(27, "TemplateTypeParameter");
		addKindName(28, "NonTypeTemplateParameter");
		addKindName(29, "TemplateTemplateParameter");
		addKindName(30, "FunctionTemplate");
		addKindName(31, "ClassTemplate");
		addKindName(32, "ClassTemplatePartialSpecialization");
		addKindName(33, "NamespaceAlias");
		addKindName(34, "UsingDirective");
		addKindName(35, "UsingDeclaration");
		addKindName(36, "TypeAliasDecl");
		addKindName(37, "ObjCSynthesizeDecl");
		addKindName(38, "ObjCDynamicDecl");
		addKindName(39, "CXXAccessSpecifier");
		// These reuse keys 1 and 39 from above and replace UnexposedDecl and CXXAccessSpecifier,
		// so getKindName(1) returns FirstDecl and getKindName(39) returns LastDecl.
		addKindName(1, "FirstDecl");
		addKindName(39, "LastDecl");

		// General references
		addKindName(40, "FirstRef");
		// Same key as FirstRef just above; because it is put second, ObjCSuperClassRef is what 40
		// maps to.
		addKindName(40, "ObjCSuperClassRef");
		addKindName(41, "ObjCProtocolRef");
		addKindName(42, "ObjCClassRef");
		addKindName(43, "TypeRef");
		addKindName(44, "CXXBaseSpecifier");
		addKindName(45, "TemplateRef");
		addKindName(46, "NamespaceRef");
		addKindName(47, "MemberRef");
		addKindName(48, "LabelRef");
		addKindName(49, "OverloadedDeclRef");
		addKindName(50, "VariableRef");
		// Replaces VariableRef, so 50 maps to LastRef; 51 through 69 have no entry and return
		// null.
		addKindName(50, "LastRef");

		// Invalid
		addKindName(70, "FirstInvalid");
		// Put after FirstInvalid, so 70 maps to InvalidFile, while at 73 below LastInvalid comes
		// second and wins over InvalidCode.
		addKindName(70, "InvalidFile");
		addKindName(71, "NoDeclFound");
		addKindName(72, "NotImplemented");
		addKindName(73, "InvalidCode");
		addKindName(73, "LastInvalid");

		// Expressions
		addKindName(100, "FirstExpr");
		// At 100 UnexposedExpr is put last and wins; at 146 LastExpr later replaces ObjCSelfExpr.
		addKindName(100, "UnexposedExpr");
		addKindName(101, "DeclRefExpr");
		addKindName(102, "MemberRefExpr");
		addKindName(103, "CallExpr");
		addKindName(104, "ObjCMessageExpr");
		addKindName(105, "BlockExpr");
		addKindName(106, "IntegerLiteral");
		addKindName(107, "FloatingLiteral");
		addKindName(108, "ImaginaryLiteral");
		addKindName(109, "StringLiteral");
		addKindName(110, "CharacterLiteral");
		addKindName(111, "ParenExpr");
		addKindName(112, "UnaryOperator");
		addKindName(113, "ArraySubscriptExpr");
		addKindName(114, "BinaryOperator");
		addKindName(115, "CompoundAssignOperator");
		addKindName(116, "ConditionalOperator");
		addKindName(117, "CStyleCastExpr");
		addKindName(118, "CompoundLiteralExpr");
		addKindName(119, "InitListExpr");
		addKindName(120, "AddrLabelExpr");
		addKindName(121, "StmtExpr");
		addKindName(122, "GenericSelectionExpr");
		addKindName(123, "GNUNullExpr");
		addKindName(124, "CXXStaticCastExpr");
		addKindName(125, "CXXDynamicCastExpr");
		addKindName(126, "CXXReinterpretCastExpr");
		addKindName(127, "CXXConstCastExpr");
		addKindName(128, "CXXFunctionalCastExpr");
		addKindName(129, "CXXTypeidExpr");
		addKindName(130, "CXXBoolLiteralExpr");
		addKindName(131, "CXXNullPtrLiteralExpr");
		addKindName(132, "CXXThisExpr");
		addKindName(133, "CXXThrowExpr");
		addKindName(134, "CXXNewExpr");
		addKindName(135, "CXXDeleteExpr");
		addKindName(136, "UnaryExpr");
		addKindName(137, "ObjCStringLiteral");
		addKindName(138, "ObjCEncodeExpr");
		addKindName(139, "ObjCSelectorExpr");
		addKindName(140, "ObjCProtocolExpr");
		addKindName(141, "ObjCBridgedCastExpr");
		addKindName(142, "PackExpansionExpr");
		addKindName(143, "SizeOfPackExpr");
		addKindName(144, "LambdaExpr");
		addKindName(145, "ObjCBoolLiteralExpr");
		addKindName(146, "ObjCSelfExpr");
		addKindName(146, "LastExpr");

		// Statements
		addKindName(200, "FirstStmt");
		addKindName(200, "UnexposedStmt");
		addKindName(201, "LabelStmt");
		addKindName(202, "CompoundStmt");
		addKindName(203, "CaseStmt");
		addKindName(204, "DefaultStmt");
		addKindName(205, "IfStmt");
		addKindName(206, "SwitchStmt");
		addKindName(207, "WhileStmt");
		addKindName(208, "DoStmt");
		addKindName(209, "ForStmt");
		addKindName(210, "GotoStmt");
		addKindName(211, "IndirectGotoStmt");
		addKindName(212, "ContinueStmt");
		addKindName(213, "BreakStmt");
		addKindName(214, "ReturnStmt");
		addKindName(215, "GCCAsmStmt");
		// Second put for 215, so AsmStmt replaces GCCAsmStmt.
		addKindName(215, "AsmStmt");
		addKindName(216, "ObjCAtTryStmt");
		addKindName(217, "ObjCAtCatchStmt");
		addKindName(218, "ObjCAtFinallyStmt");
		addKindName(219, "ObjCAtThrowStmt");
		addKindName(220, "ObjCAtSynchronizedStmt");
		addKindName(221, "ObjCAutoreleasePoolStmt");
		addKindName(222, "ObjCForCollectionStmt");
		addKindName(223, "CXXCatchStmt");
		addKindName(224, "CXXTryStmt");
		addKindName(225, "CXXForRangeStmt");
		addKindName(226, "SEHTryStmt");
		addKindName(227, "SEHExceptStmt");
		addKindName(228, "SEHFinallyStmt");
		addKindName(229, "MSAsmStmt");
		addKindName(230, "NullStmt");
		addKindName(231, "DeclStmt");
		addKindName(232, "OMPParallelDirective");
		addKindName(232, "LastStmt");
		// Stands alone between the statement and attribute ranges; 233 to 299 and 301 to 399 stay
		// unmapped.
		addKindName(300, "TranslationUnit");

		// Attributes
		addKindName(400, "FirstAttr");
		addKindName(400, "UnexposedAttr");
		addKindName(401, "IBActionAttr");
		addKindName(402, "IBOutletAttr");
		addKindName(403, "IBOutletCollectionAttr");
		addKindName(404, "CXXFinalAttr");
		addKindName(405, "CXXOverrideAttr");
		addKindName(406, "AnnotateAttr");
		addKindName(407, "AsmLabelAttr");
		addKindName(407, "LastAttr");

		// Preprocessing
		addKindName(500, "PreprocessingDirective");
		addKindName(501, "MacroDefinition");
		addKindName(502, "MacroExpansion");
		// Replaces MacroExpansion as the name for 502.
		addKindName(502, "MacroInstantiation");
		addKindName(503, "InclusionDirective");
		// These come after the directive names, so 500 maps to FirstPreprocessing and 503 to
		// LastPreprocessing.
		addKindName(500, "FirstPreprocessing");
		addKindName(503, "LastPreprocessing");

		// Extra Declarations
		addKindName(600, "ModuleImportDecl");
		addKindName(600, "FirstExtraDecl");
		// Third put for 600, so ModuleImportDecl and FirstExtraDecl are both replaced and 600 maps
		// to LastExtraDecl.
		addKindName(600, "LastExtraDecl");
	}
	
	/**
	 * Autoboxes kind for the HashMap lookup and returns null for any number without an entry.
	 * Callers that format the result with MessageFormat print it as null.
	 */
	public static String getKindName(int kind) {
		return kindNames.get(kind);
	}
	
	/**
	 * Protected and static, so subclasses can register further names; a kind already present gets
	 * its name overwritten.
	 */
	protected static void addKindName(int kind, String name) {
		kindNames.put(kind, name);
	}
}
