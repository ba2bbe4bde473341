//! The error type crossing the FFI (tags 1..7 as FfiConverterTypeWalletError reads them).

#[derive(Debug, Clone, PartialEq, Eq)]
pub enum WalletError {
    InvalidMnemonic(String),
    InvalidInput(String),
    AuthFailed,
    VaultCorrupted,
    SessionNotFound,
    TokenInvalid,
    Internal(String),
}

impl WalletError {
    pub(crate) fn input(reason: &str) -> Self {
        WalletError::InvalidInput(reason.to_string())
    }
}

impl std::fmt::Display for WalletError {
    fn fmt(&self, f: &mut std::fmt::Formatter<'_>) -> std::fmt::Result {
        write!(f, "{self:?}")
    }
}

impl std::error::Error for WalletError {}
