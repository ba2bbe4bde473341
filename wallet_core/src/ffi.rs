//! Hand-written UniFFI 0.29 C ABI: buffers, call status, wire reader/writer, scaffolding exports.

use crate::error::WalletError;
use std::panic::{catch_unwind, AssertUnwindSafe};
use zeroize::Zeroizing;

#[repr(C)]
pub struct RustBuffer {
    capacity: u64,
    len: u64,
    data: *mut u8,
}

#[repr(C)]
pub struct RustCallStatus {
    pub code: i8,
    pub error_buf: RustBuffer,
}

#[repr(C)]
pub struct ForeignBytes {
    len: i32,
    data: *const u8,
}

impl RustBuffer {
    pub fn empty() -> Self {
        RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() }
    }

    pub fn from_vec(v: Vec<u8>) -> Self {
        let mut v = std::mem::ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }

    /// Takes ownership back; only for buffers made by `from_vec` (or the rustbuffer_* exports).
    pub unsafe fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            assert!(self.capacity == 0 && self.len == 0, "null RustBuffer with nonzero size");
            Vec::new()
        } else {
            assert!(self.len <= self.capacity, "RustBuffer len > capacity");
            Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize)
        }
    }
}

impl RustCallStatus {
    pub fn new() -> Self {
        RustCallStatus { code: 0, error_buf: RustBuffer::empty() }
    }
}

impl Default for RustCallStatus {
    fn default() -> Self {
        Self::new()
    }
}

/// Runs `f`: Err -> code 1 with the serialized WalletError, panic -> code 2 with the message.
pub fn call<T>(status: &mut RustCallStatus, default: T, f: impl FnOnce() -> Result<T, WalletError>) -> T {
    match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(v)) => {
            status.code = 0;
            v
        }
        Ok(Err(e)) => {
            status.code = 1;
            status.error_buf = RustBuffer::from_vec(lower_error(&e));
            default
        }
        Err(p) => {
            let msg = p
                .downcast_ref::<&str>()
                .map(|s| s.to_string())
                .or_else(|| p.downcast_ref::<String>().cloned())
                .unwrap_or_else(|| "panic".to_string());
            status.code = 2;
            status.error_buf = RustBuffer::from_vec(msg.into_bytes());
            default
        }
    }
}

pub(crate) fn lower_error(e: &WalletError) -> Vec<u8> {
    let mut w = Writer::new();
    match e {
        WalletError::InvalidMnemonic(r) => {
            w.put_i32(1);
            w.put_string(r);
        }
        WalletError::InvalidInput(r) => {
            w.put_i32(2);
            w.put_string(r);
        }
        WalletError::AuthFailed => w.put_i32(3),
        WalletError::VaultCorrupted => w.put_i32(4),
        WalletError::SessionNotFound => w.put_i32(5),
        WalletError::TokenInvalid => w.put_i32(6),
        WalletError::Internal(r) => {
            w.put_i32(7);
            w.put_string(r);
        }
    }
    w.into_vec()
}

/// A top-level String argument: raw UTF-8, no length prefix.
pub fn lift_string(buf: RustBuffer) -> Result<String, WalletError> {
    String::from_utf8(unsafe { buf.into_vec() }).map_err(|_| WalletError::input("utf8"))
}

/// A top-level String argument holding a secret (PIN, words): the raw bytes are zeroized once copied.
pub fn lift_secret(buf: RustBuffer) -> Result<Zeroizing<String>, WalletError> {
    let bytes = Zeroizing::new(unsafe { buf.into_vec() });
    Ok(Zeroizing::new(std::str::from_utf8(&bytes).map_err(|_| WalletError::input("utf8"))?.to_string()))
}

/// A top-level String result: raw UTF-8, no length prefix.
pub fn lower_string(s: String) -> RustBuffer {
    RustBuffer::from_vec(s.into_bytes())
}

/// A top-level ByteArray argument: i32 length + bytes.
pub fn lift_bytes(buf: RustBuffer) -> Result<Vec<u8>, WalletError> {
    let v = unsafe { buf.into_vec() };
    let mut r = Reader::new(&v);
    let out = r.read_bytes()?;
    r.finish()?;
    Ok(out)
}

/// A top-level ByteArray result: i32 length + bytes.
pub fn lower_bytes(b: &[u8]) -> RustBuffer {
    let mut w = Writer::new();
    w.put_bytes(b);
    RustBuffer::from_vec(w.into_vec())
}

/// Big-endian reader of the UniFFI wire format.
pub struct Reader<'a> {
    buf: &'a [u8],
    pos: usize,
}

impl<'a> Reader<'a> {
    pub fn new(buf: &'a [u8]) -> Self {
        Reader { buf, pos: 0 }
    }

    fn take(&mut self, n: usize) -> Result<&'a [u8], WalletError> {
        let end = self.pos.checked_add(n).filter(|&e| e <= self.buf.len()).ok_or_else(|| WalletError::input("wire"))?;
        let s = &self.buf[self.pos..end];
        self.pos = end;
        Ok(s)
    }

    fn arr<const N: usize>(&mut self) -> Result<[u8; N], WalletError> {
        Ok(self.take(N)?.try_into().unwrap())
    }

    pub fn read_u8(&mut self) -> Result<u8, WalletError> {
        Ok(self.take(1)?[0])
    }
    pub fn read_i32(&mut self) -> Result<i32, WalletError> {
        Ok(i32::from_be_bytes(self.arr()?))
    }
    pub fn read_u32(&mut self) -> Result<u32, WalletError> {
        Ok(u32::from_be_bytes(self.arr()?))
    }
    pub fn read_u64(&mut self) -> Result<u64, WalletError> {
        Ok(u64::from_be_bytes(self.arr()?))
    }
    pub fn read_i64(&mut self) -> Result<i64, WalletError> {
        Ok(i64::from_be_bytes(self.arr()?))
    }
    pub fn read_bool(&mut self) -> Result<bool, WalletError> {
        match self.read_u8()? {
            0 => Ok(false),
            1 => Ok(true),
            _ => Err(WalletError::input("wire")),
        }
    }
    /// i32 length + bytes.
    pub fn read_bytes(&mut self) -> Result<Vec<u8>, WalletError> {
        let n = usize::try_from(self.read_i32()?).map_err(|_| WalletError::input("wire"))?;
        Ok(self.take(n)?.to_vec())
    }
    /// i32 length + UTF-8.
    pub fn read_string(&mut self) -> Result<String, WalletError> {
        String::from_utf8(self.read_bytes()?).map_err(|_| WalletError::input("utf8"))
    }
    /// Errors unless every byte was read.
    pub fn finish(&self) -> Result<(), WalletError> {
        if self.pos == self.buf.len() { Ok(()) } else { Err(WalletError::input("wire")) }
    }
}

/// Big-endian writer of the UniFFI wire format.
#[derive(Default)]
pub struct Writer {
    buf: Vec<u8>,
}

impl Writer {
    pub fn new() -> Self {
        Writer { buf: Vec::new() }
    }
    pub fn put_u8(&mut self, v: u8) {
        self.buf.push(v);
    }
    pub fn put_i32(&mut self, v: i32) {
        self.buf.extend_from_slice(&v.to_be_bytes());
    }
    pub fn put_u32(&mut self, v: u32) {
        self.buf.extend_from_slice(&v.to_be_bytes());
    }
    pub fn put_u64(&mut self, v: u64) {
        self.buf.extend_from_slice(&v.to_be_bytes());
    }
    pub fn put_i64(&mut self, v: i64) {
        self.buf.extend_from_slice(&v.to_be_bytes());
    }
    pub fn put_bool(&mut self, v: bool) {
        self.buf.push(v as u8);
    }
    /// i32 length + bytes.
    pub fn put_bytes(&mut self, v: &[u8]) {
        self.put_i32(i32::try_from(v.len()).expect("buffer too large"));
        self.buf.extend_from_slice(v);
    }
    /// i32 length + UTF-8.
    pub fn put_string(&mut self, s: &str) {
        self.put_bytes(s.as_bytes());
    }
    pub fn into_vec(self) -> Vec<u8> {
        self.buf
    }
}

// ---------------------------------------------------------------- scaffolding exports

#[no_mangle]
pub extern "C" fn ffi_wallet_core_uniffi_contract_version() -> u32 {
    29
}

#[no_mangle]
pub extern "C" fn ffi_wallet_core_rustbuffer_alloc(size: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let n = usize::try_from(size).map_err(|_| WalletError::input("size"))?;
        Ok(RustBuffer::from_vec(vec![0u8; n]))
    })
}

#[no_mangle]
pub unsafe extern "C" fn ffi_wallet_core_rustbuffer_from_bytes(bytes: ForeignBytes, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        if bytes.data.is_null() {
            return Ok(RustBuffer::empty());
        }
        let n = usize::try_from(bytes.len).map_err(|_| WalletError::input("size"))?;
        Ok(RustBuffer::from_vec(std::slice::from_raw_parts(bytes.data, n).to_vec()))
    })
}

#[no_mangle]
pub unsafe extern "C" fn ffi_wallet_core_rustbuffer_free(buf: RustBuffer, status: &mut RustCallStatus) {
    call(status, (), || {
        drop(buf.into_vec());
        Ok(())
    })
}

#[no_mangle]
pub unsafe extern "C" fn ffi_wallet_core_rustbuffer_reserve(buf: RustBuffer, additional: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let mut v = buf.into_vec();
        v.reserve(usize::try_from(additional).map_err(|_| WalletError::input("size"))?);
        Ok(RustBuffer::from_vec(v))
    })
}

// The checksums Wallet_core.kt compares (exact u16 values).
macro_rules! checksums {
    ($($name:ident = $v:expr;)*) => {$(
        #[no_mangle]
        pub extern "C" fn $name() -> u16 { $v }
    )*};
}

checksums! {
    uniffi_wallet_core_checksum_func_add_account = 59598;
    uniffi_wallet_core_checksum_func_argon2_benchmark = 21033;
    uniffi_wallet_core_checksum_func_cancel_transfer_intent = 54676;
    uniffi_wallet_core_checksum_func_change_pin = 9347;
    uniffi_wallet_core_checksum_func_confirm_and_sign_transfer = 57258;
    uniffi_wallet_core_checksum_func_create_transfer_intent = 30574;
    uniffi_wallet_core_checksum_func_create_wallet = 50359;
    uniffi_wallet_core_checksum_func_echo_probe = 64894;
    uniffi_wallet_core_checksum_func_get_addresses = 43590;
    uniffi_wallet_core_checksum_func_health_check = 30183;
    uniffi_wallet_core_checksum_func_import_wallet = 21888;
    uniffi_wallet_core_checksum_func_lock_all_sessions = 16583;
    uniffi_wallet_core_checksum_func_lock_session = 16171;
    uniffi_wallet_core_checksum_func_request_seed_reveal = 35884;
    uniffi_wallet_core_checksum_func_sensitiveview_redeem_mnemonic = 37336;
    uniffi_wallet_core_checksum_func_session_info = 49726;
    uniffi_wallet_core_checksum_func_set_account_counts = 42501;
    uniffi_wallet_core_checksum_func_sync_decrypt = 4580;
    uniffi_wallet_core_checksum_func_sync_encrypt = 8670;
    uniffi_wallet_core_checksum_func_sync_id = 47309;
    uniffi_wallet_core_checksum_func_transfer_intent_view = 5722;
    uniffi_wallet_core_checksum_func_unlock_wallet = 13697;
    uniffi_wallet_core_checksum_func_validate_tron_address = 39857;
    uniffi_wallet_core_checksum_func_verification_challenge = 59282;
    uniffi_wallet_core_checksum_func_verification_submit = 29570;
    uniffi_wallet_core_checksum_func_wallet_core_version = 36152;
}
